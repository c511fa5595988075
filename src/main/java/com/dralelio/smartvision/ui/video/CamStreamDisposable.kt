package com.dralelio.smartvision.ui.video

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** При уходе из композиции снимает наблюдатель жизненного цикла и освобождает плеер. */
class CamStreamDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val stream: CamStream,
) : DisposableEffectResult {
    override fun dispose() {
        // Observer removed first, then the player released; the stream must not be reused
        // afterwards.
        lifecycleOwner.lifecycle.removeObserver(observer); stream.release()
    }
}
