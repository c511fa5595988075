/*
 * Disposal result for a DisposableEffect: when the effect is disposed, it detaches the given
 * observer from the owner's lifecycle.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RemoveObserverOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
