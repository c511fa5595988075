package com.dralelio.smartvision.ui.tracking

import kotlinx.coroutines.delay

/** Polls the view model every two seconds until the calling coroutine is cancelled. */
internal suspend fun TrackingViewModel.pollUntilCancelled() {
    while (true) {
        poll()
        // Polls once immediately, then waits; cancellation surfaces at delay and ends the loop.
        delay(2_000)
    }
}
