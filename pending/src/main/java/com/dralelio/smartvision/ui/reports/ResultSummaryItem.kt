package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy list item that shows the summary for the given result.
 */
private class ResultSummaryItem(private val res: ReportResult) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            ResultSummary(res)
        }
    }
