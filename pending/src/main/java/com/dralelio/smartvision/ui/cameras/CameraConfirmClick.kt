package com.dralelio.smartvision.ui.cameras

import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.data.api.Camera

private class CameraConfirmClick(
    val cam: Camera,
    val confirmState: MutableState<Camera?>,
) : () -> Unit {
    override fun invoke() {
        // Marks this camera as pending, replacing any camera stored before.
        confirmState.value = cam
    }
}
