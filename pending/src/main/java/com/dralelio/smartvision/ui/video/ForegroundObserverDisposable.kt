package com.dralelio.smartvision.ui.video

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer and clears the foreground flag when the effect is disposed. */
internal class ForegroundObserverDisposable(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver, private val vm: VideoWallViewModel) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts with new keys. The wall
     * then counts as not in foreground.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        vm.foreground = false
    }
}
