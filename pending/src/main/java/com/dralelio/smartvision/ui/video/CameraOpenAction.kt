package com.dralelio.smartvision.ui.video

import com.dralelio.smartvision.data.api.Camera

/** Opens a camera tile. */
internal class CameraOpenAction(private val onOpenCam: (Long) -> Unit, private val cam: Camera) : () -> Unit {
    /**
     * Passes only the camera id, never the Camera object itself.
     */
    override fun invoke() = onOpenCam(cam.id)
}
