package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Панель инструментов отчёта «таблица». */
private class ReportsScreenToolsItem(
    private val comp: RComponent,
    private val geom: TableGeom,
    private val vm: ReportsViewModel,
    private val index: Int,
    private val exportState: MutableState<ExportFile?>,
) {

    /** Переключатель [ReportsViewModel.setDay] и выгрузка таблицы в CSV. */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // comp must be an RTable. The export lambda repeats the cast, so both fail alike on
        // another type.
        val table = comp as RTable
        // Export only stores the CSV in exportState and does not save it here.
        TableTools(
            table,
            geom,
            vm.dayOn(index, table),
            { vm.setDay(index, it) },
            { exportState.value = vm.csvOf(index, comp as RTable) },
        )
    }
}
