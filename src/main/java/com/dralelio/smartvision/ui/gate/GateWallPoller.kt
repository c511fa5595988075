package com.dralelio.smartvision.ui.gate

import kotlinx.coroutines.delay

// Polls the wall, then waits 5 s before each next poll.
suspend fun pollGateWall(model: GateWallViewModel) {
    // Never returns normally; only cancellation or an exception from poll stops it.
    while (true) { model.poll(); delay(5_000) }
}
