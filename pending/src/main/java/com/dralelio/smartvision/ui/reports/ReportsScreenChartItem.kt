package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.ui.theme.PanoColors

/** Данные отчёта «диаграмма». */
private class ReportsScreenChartItem(
    private val comp: RComponent,
    private val colors: PanoColors,
) {

    /** Данные отчёта «диаграмма». */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // comp must be an RChart here, or the cast throws when this item composes.
        ReportChart(
            comp as RChart,
            Modifier.fillMaxWidth().background(colors.card).bottomLine(colors.border)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}
