package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

private class GeofenceScrollCollector(private val list: LazyListState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only the "geofences" value scrolls back to the top; other strings are ignored.
        if (value == "geofences") {
            list.animateScrollToItem(0)
        }
    }
}
