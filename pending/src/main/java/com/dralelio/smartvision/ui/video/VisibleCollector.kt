package com.dralelio.smartvision.ui.video

import kotlinx.coroutines.flow.FlowCollector

/** Reports the wall's on-screen tile set to the view-model. */
private class VisibleCollector(private val vm: VideoWallViewModel) : FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) {
        // Every emitted set is forwarded unchanged, empty sets included.
        vm.setVisible(value)
    }
}
