/*
 * Releases the CamPlayer it holds when the Compose effect that returned it is disposed.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.runtime.DisposableEffectResult
import com.dralelio.smartvision.ui.video.CamPlayer

/** DisposableEffectResult для освобождения CamPlayer в CameraSheet. */
class CameraPlayerDisposable(private val player: CamPlayer) : DisposableEffectResult {
    override fun dispose() { player.release() }
}
