package com.dralelio.smartvision.ui.users

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class UsersScrollToTop(
    private val list: LazyListState,
) : FlowCollector<String> {
    override suspend fun emit(
        value: String,
    ) {
        // Only the "users" value scrolls; any other value is ignored.
        if (value == "users") list.animateScrollToItem(0)
    }
}
