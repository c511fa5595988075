/*
 * Submits a retransmission job for the chosen start..end range through the view model and shows a
 * queued toast on success. An ApiError message goes into error instead, and busy is cleared in
 * every case.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

internal suspend fun newJobSubmit(vm: RetransCardViewModel, start: MutableState<Long>, end: MutableState<Long>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        // Exceptions other than ApiError propagate to the caller, but the finally block still
        // resets busy.
        vm.createJob(start.value, end.value)
        Toasts.ok(tr("Досылка поставлена в очередь"))
    } catch (e: ApiError) { error.value = e.message } finally { busy.value = false }
}
