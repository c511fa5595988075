/*
 * Detaches a camera link from a gate by the link's id, then reloads the card and the camera
 * choices. An ApiError is shown as a toast and skips both reloads.
 */
package com.dralelio.smartvision.ui.gate

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateCam
import com.dralelio.smartvision.data.api.gateCamDetach
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

internal suspend fun detachGateCam(gc: GateCam, vm: GateCardViewModel) {
    try {
        DralelioApp.instance.api.gateCamDetach(gc.id)
        vm.loadCard()
        vm.loadCameraChoices()
    } catch (e: ApiError) {
        Toasts.error(e.message ?: tr("Не удалось"))
    }
}
