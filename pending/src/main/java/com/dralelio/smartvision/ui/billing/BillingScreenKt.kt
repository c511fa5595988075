package com.dralelio.smartvision.ui.billing

import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.data.api.Invoice
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readWebReq(state: MutableState<WebReq?>): WebReq? = state.value

fun isPaying(state: MutableState<Boolean>): Boolean = state.value

private fun setPaying(state: MutableState<Boolean>, payingNew: Boolean) { state.value = payingNew }

fun pay(scope: CoroutineScope, paying: MutableState<Boolean>, model: BillingViewModel, web: MutableState<WebReq?>, invoiceId: Long?) {
    // Set before launching so the flag is already true when pay returns; the finally block clears
    // it whether the payment starts, fails or is cancelled.
    setPaying(paying, true)
    scope.launch {
        // Unauthorized and suspended errors end quietly with no toast; any other ApiError shows
        // its message or a fallback text.
        try {
            val url = model.startPayment(invoiceId)
            setWebReq(web, WebReq(url, tr("Оплата"), payment = true))
        } catch (_: ApiUnauthorized) {} catch (_: ApiSuspended) {} catch (e: ApiError) {
            Toasts.error(e.message ?: tr("Не удалось начать оплату"))
        } finally { setPaying(paying, false) }
    }
}

fun openInvoice(model: BillingViewModel, state: MutableState<WebReq?>, inv: Invoice) {
    // No payment flag here, so closing this view never calls afterPayment.
    setWebReq(state, WebReq(model.url("/billing/invoice/${inv.id}/print/"), tr("Счёт № {number}", "number" to inv.number), showsChrome = true))
}

// Closes the web view; after a payment the billing data is refreshed.
private fun closeWebReq(req: WebReq, model: BillingViewModel, state: MutableState<WebReq?>) {
    setWebReq(state, null)
    if (req.payment) model.afterPayment()
}
