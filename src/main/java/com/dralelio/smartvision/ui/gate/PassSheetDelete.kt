/*
 * Deletes a gate pass through the API, then shows a toast, reloads the view model's passes and
 * closes the sheet, in that order.
 */
package com.dralelio.smartvision.ui.gate

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GatePass
import com.dralelio.smartvision.data.api.gatePassDelete
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

internal class PassSheetDelete(private val pass: GatePass, private val vm: GateCardViewModel, private val onClose: () -> Unit) {
    /**
     * Only ApiError is caught, showing its message or a fallback text; any other exception leaves
     * this call.
     */
    suspend operator fun invoke() {
        try { val api = DralelioApp.instance.api
            api.gatePassDelete(pass.id)
            Toasts.ok(tr("Пропуск удалён")); vm.loadPasses(); onClose() } catch (e: ApiError)
        { Toasts.error(e.message ?: tr("Не удалось")) } }
}
