/*
 * Deletes a relay through the app API, then reloads the gate card; an ApiError is caught and shown
 * as an error toast.
 */
package com.dralelio.smartvision.ui.gate

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateRelay
import com.dralelio.smartvision.data.api.gateRelayDelete
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

suspend fun deleteRelay(relay: GateRelay, model: GateCardViewModel) {
    try {
        DralelioApp.instance.api.gateRelayDelete(relay.id)
        // This is skipped when the delete throws, so the card keeps its previous state.
        model.loadCard()
    } catch (e: ApiError) {
        Toasts.error(e.message ?: tr("Не удалось"))
    }
}
