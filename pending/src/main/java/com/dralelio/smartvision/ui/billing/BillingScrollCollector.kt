package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/** Прокрутить список к началу при событии «billing». */
internal class BillingScrollCollector(
    private val list: LazyListState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Other event strings are ignored; only "billing" animates back to item 0.
        if (value == "billing") list.animateScrollToItem(0)
    }
}
