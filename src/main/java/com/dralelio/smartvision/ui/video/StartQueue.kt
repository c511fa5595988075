package com.dralelio.smartvision.ui.video

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serialises cold video starts so several streams starting together don't connect all at once.
 * Each turn waits out a minimum gap of [GAP_MS] since the previous start; turns are taken in
 * order through a [Mutex].
 */
object StartQueue {
    private val lock = Mutex()
    const val GAP_MS = 250L
    private var last = 0L

    suspend fun turn() = lock.withLock {
        // With last at 0 the first turn never waits; a turn waits only while under 250 ms have
        // passed since the previous start.
        val wait = last + GAP_MS - System.currentTimeMillis()
        if (wait > 0) delay(wait)
        last = System.currentTimeMillis()
    }
}
