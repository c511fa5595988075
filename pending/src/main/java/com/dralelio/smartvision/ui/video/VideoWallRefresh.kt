package com.dralelio.smartvision.ui.video

import kotlinx.coroutines.delay

/** Refreshes the wall list, then again every 30 s for as long as the coroutine runs. */
private suspend fun refreshVideoWall(vm: VideoWallViewModel) {
    vm.refresh()
    while (true) {
        // The loop never exits by itself; it ends only when the coroutine is cancelled, which
        // delay checks.
        delay(30_000)
        vm.refresh()
    }
}
