package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

private class ReportsScrollCollector<T>(private val list: LazyListState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only the "reports" value scrolls back to the first item; other values are ignored.
        if (value == "reports") list.animateScrollToItem(0)
    }
}
