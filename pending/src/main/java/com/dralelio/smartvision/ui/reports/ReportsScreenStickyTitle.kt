package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Прилипающий заголовок компонента отчёта; нажатие переключает его
 * через [ReportsViewModel.toggle].
 */
private class ReportsScreenStickyTitle(
    private val comp: RComponent,
    private val open: Boolean,
    private val vm: ReportsViewModel,
    private val index: Int,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The click passes this item's index, so toggle acts on the component at that position.
        ComponentTitle(comp, open) { vm.toggle(index) }
    }
}
