package com.dralelio.smartvision.ui.cameras

import com.dralelio.smartvision.data.api.Camera

private class CameraEditClick(
    val onEdit: (Long) -> Unit,
    val cam: Camera,
) : () -> Unit {
    /**
     * Hands the editor only the camera id, not the whole Camera.
     */
    override fun invoke() = onEdit(cam.id)
}
