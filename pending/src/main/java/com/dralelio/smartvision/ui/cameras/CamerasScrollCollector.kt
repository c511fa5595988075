package com.dralelio.smartvision.ui.cameras

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

private class CamerasScrollCollector(val list: LazyListState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Any value other than "cameras" is ignored; a match scrolls to the top.
        if (value == "cameras") list.animateScrollToItem(0)
    }
}
