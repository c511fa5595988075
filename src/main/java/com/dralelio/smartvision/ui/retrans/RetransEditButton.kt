/*
 * Renders the channel edit icon inside a row, but only when the user may edit and the retranslator
 * row has already loaded.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.data.api.Retranslator
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.icons.PanoIcons

@Composable
internal fun RowScope.RetransEditButton(me: Me, row: Retranslator?, onEdit: (Long) -> Unit, id: Long) {
    if (me.canEdit && row != null) {
        // The click lambda is remembered with onEdit and id as keys, so a new lambda is built only
        // when either of them changes.
        PanoIconButton(PanoIcons.edit, tr("Изменить канал"), remember(onEdit, id) { { onEdit(id) } })
    }
}
