package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// Scrolls the list back to the top when "gate" is emitted.
class GateWallScrollCollector(private val list: LazyListState) : FlowCollector<String> {
    /**
     * Any other value is ignored; this suspends until the scroll animation finishes.
     */
    override suspend fun emit(value: String) { if (value == "gate") list.animateScrollToItem(0) }
}
