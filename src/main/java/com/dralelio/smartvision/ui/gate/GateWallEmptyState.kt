/*
 * Shows the gate wall's empty state, choosing its texts from the current filter and the user's
 * edit right.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.icons.PanoIcons

class GateWallEmptyState(private val vm: GateWallViewModel, private val me: Me) {
    @Composable
    fun LazyItemScope.Content() {
        // Only the "all" filter gets a hint, and that hint differs by me.canEdit; any other filter
        // gets a no-match title and a null hint.
        EmptyState(
            if (vm.filter == "all") tr("Постов пока нет") else tr("Нет постов под фильтр"),
            if (vm.filter != "all") null
                    else if (me.canEdit) tr("Нажмите «КПП», чтобы завести первый пост.")
                    else tr("Посты заводит владелец аккаунта."), PanoIcons.gate
        )
    }
}
