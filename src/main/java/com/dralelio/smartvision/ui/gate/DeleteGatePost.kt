/*
 * Deletes a gate post through the API. Only on success does it mark the post deleted, show a
 * confirmation and call the view model's optional onDeleted callback. An ApiError shows its
 * message, or a generic fallback, as a toast.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.data.api.gateDelete
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

internal suspend fun deleteGatePost(row: GateRow, vm: GateCardViewModel, deleted: MutableState<Boolean>) {
    try {
        DralelioApp.instance.api.gateDelete(row.id)
        deleted.value = true
        Toasts.ok(tr("Пост удалён"))
        vm.onDeleted?.invoke()
    } catch (e: ApiError) {
        Toasts.error(e.message ?: tr("Не удалось"))
    }
}
