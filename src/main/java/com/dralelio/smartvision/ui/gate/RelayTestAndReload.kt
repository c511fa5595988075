/*
 * Tests a gate relay through the API, reports the result as a toast, then refreshes the card.
 */
package com.dralelio.smartvision.ui.gate

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateRelay
import com.dralelio.smartvision.data.api.gateRelayTest
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

internal suspend fun relayTestAndReload(r: GateRelay, vm: GateCardViewModel) {
    try {
        val api = DralelioApp.instance.api
        api.gateRelayTest(r.id)
        Toasts.ok(tr("Реле ответило"))
    } catch (e: ApiError) {
        // An ApiError without a message falls back to a generic no-response text. Other exceptions
        // propagate and skip the reload.
        Toasts.error(e.message ?: tr("Реле не ответило"))
    }
    // Runs after both success and ApiError, so the card refreshes either way.
    vm.loadCard()
}
