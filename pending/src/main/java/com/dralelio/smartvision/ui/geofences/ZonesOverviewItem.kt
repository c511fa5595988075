package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * List item that shows the overview of vm.zones and passes onOpen through.
 */
private class ZonesOverviewItem(private val vm: GeofencesViewModel, private val onOpen: (Long) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        ZonesOverview(vm.zones, onOpen)
    }
}
