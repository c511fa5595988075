/*
 * Asks the API to rotate the secret of the gate's hook and stores the returned URL in the caller's
 * state.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.gateRotateHook
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

internal suspend fun rotateGateHook(card: GateCard, url: MutableState<String>) {
    try {
        // A null response keeps the current URL, but the success toast still shows. An ApiError
        // leaves the URL unchanged.
        url.value = DralelioApp.instance.api.gateRotateHook(card.row.id) ?: url.value
        Toasts.ok(tr("Секрет сменён"))
    } catch (e: ApiError) {
        Toasts.error(e.message ?: tr("Не удалось"))
    }
}
