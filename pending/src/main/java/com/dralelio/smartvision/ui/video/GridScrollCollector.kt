package com.dralelio.smartvision.ui.video

import androidx.compose.foundation.lazy.grid.LazyGridState

import kotlinx.coroutines.flow.FlowCollector

/** Scrolls the wall to the top when the "video" signal arrives. */
private class GridScrollCollector(private val grid: LazyGridState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Any other signal is ignored; the match is exact and case-sensitive. The scroll suspends
        // until the animation finishes.
        if (value == "video") grid.animateScrollToItem(0)
    }
}
