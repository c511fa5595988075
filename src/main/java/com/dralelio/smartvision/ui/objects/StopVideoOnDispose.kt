/*
 * Disposal result that stops the view model's video when its DisposableEffect is disposed.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.runtime.DisposableEffectResult

internal class StopVideoOnDispose(
    private val vm: ObjectCardViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        vm.stopVideo()
    }
}
