package com.dralelio.smartvision.ui.dashboard

import kotlinx.coroutines.delay

/**
 * Initial load, then a refresh every 15 seconds. `delay` is
 * cancellation-aware, so the loop stops when its scope is cancelled.
 */
suspend fun refreshLoop(model: DashboardViewModel) {
    // Loads once at the start instead of waiting out the first 15-second delay.
    model.refresh()
    while (true) {
        delay(15_000)
        model.refresh()
    }
}
