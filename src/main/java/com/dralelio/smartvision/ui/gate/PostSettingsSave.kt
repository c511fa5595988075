/*
 * Saves a gate's settings form. The edited Compose state values are packed by postForm and sent
 * with gateUpdate under the row's id, then the card is reloaded through the view model. An
 * ApiError is shown through the error state instead of a toast, and busy is cleared in every
 * outcome.
 */
package com.dralelio.smartvision.ui.gate

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.data.api.gateUpdate
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

internal suspend fun postSettingsSave(
    row: GateRow,
    c: Double?,
    vm: GateCardViewModel,
    name: androidx.compose.runtime.MutableState<String>,
    address: androidx.compose.runtime.MutableState<String>,
    freeExit: androidx.compose.runtime.MutableState<Boolean>,
    fuzzy: androidx.compose.runtime.MutableState<Boolean>,
    notifyBlack: androidx.compose.runtime.MutableState<Boolean>,
    notifyUnknown: androidx.compose.runtime.MutableState<Boolean>,
    active: androidx.compose.runtime.MutableState<Boolean>,
    cooldown: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        val api = DralelioApp.instance.api
        // Name and address are trimmed. Cooldown falls back to 8 unless the text parses as an
        // integer, so "12" gives 12 but " 5" or "" give 8. A null c keeps row.minConfidence.
        api.gateUpdate(
            row.id,
            postForm(
                row,
                name.value.trim(),
                address.value.trim(),
                freeExit.value,
                fuzzy.value,
                notifyBlack.value,
                notifyUnknown.value,
                active.value,
                cooldown.value.toIntOrNull() ?: 8,
                c ?: row.minConfidence,
            ),
        )
        Toasts.ok(tr("Сохранено"))
        vm.loadCard()
    } catch (e: ApiError) {
        error.value = e.message
    } finally {
        // Runs on success, on ApiError and on any other exception, which still propagates
        // afterwards.
        busy.value = false
    }
}
