package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Шапка отчёта «таблица». */
private class ReportsScreenHeadItem(
    private val geom: TableGeom,
    private val vm: ReportsViewModel,
    private val index: Int,
    private val scrollState: ScrollState,
) {

    /**
     * Прилипающая шапка таблицы; выбор столбца сортирует
     * через [ReportsViewModel.sortBy].
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Sort state is read by the same index passed to sortBy, so the head shows this table's
        // chosen column.
        TableHead(
            geom,
            vm.sorts[index],
            scrollState,
            { vm.sortBy(index, it) },
        )
    }
}
