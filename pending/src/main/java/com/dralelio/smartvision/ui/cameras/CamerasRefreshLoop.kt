package com.dralelio.smartvision.ui.cameras

import kotlinx.coroutines.delay

/** Обновляет список сразу, затем каждые 15 секунд. */
internal suspend fun refreshCameras(model: CamerasViewModel) {
    model.refresh()
    // Never returns by itself; cancelling the calling coroutine stops it.
    while (true) {
        delay(15_000)
        model.refresh()
    }
}
