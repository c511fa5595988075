package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.icons.PanoIcons

/** Trailing action of the tracking sheet: an add button shown to users who may edit. */
@Composable
fun RowScope.TrackingRowActions(me: Me, adding: MutableState<String?>) {
    // Users without edit rights get no button, so the trailing action area stays empty.
    if (me.canEdit) {
        // Stores an empty non-null string; in adding, null and empty are distinct states.
        PanoButton(tr("Прибор"), { adding.value = "" }, variant = BtnVariant.Tinted, small = true, icon = PanoIcons.plus)
    }
}
