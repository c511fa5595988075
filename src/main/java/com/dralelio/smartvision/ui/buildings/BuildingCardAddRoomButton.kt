/*
 * Renders, within a row, a small tinted button that opens the add-room flow by setting the shared
 * addingRoom flag to true.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.icons.PanoIcons

internal class BuildingCardAddRoomButton(
    private val me: Me,
    private val addingRoom: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        // When the current user cannot edit, nothing is emitted, so the row gets no button at all.
        if (me.canEdit) {
            PanoButton(
                text = tr("Помещение"),
                onClick = { addingRoom.value = true },
                icon = PanoIcons.plus,
                variant = BtnVariant.Tinted,
                small = true,
            )
        }
    }
}
