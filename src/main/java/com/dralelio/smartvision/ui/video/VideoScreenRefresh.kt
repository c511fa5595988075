package com.dralelio.smartvision.ui.video

import kotlinx.coroutines.delay

/** Обновляет список камер каждые 30 с. */
private suspend fun refreshLoop(vm: VideoViewModel) {
    // Ends only when the caller's coroutine is cancelled, at delay.
    while (true) {
        vm.refresh()
        delay(30_000)
    }
}
