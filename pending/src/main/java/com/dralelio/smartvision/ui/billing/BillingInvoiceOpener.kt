package com.dralelio.smartvision.ui.billing

import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.data.api.Invoice

/** Коллбэк «открыть счёт». */
internal class BillingInvoiceOpener(
    private val vm: BillingViewModel,
    private val web: MutableState<WebReq?>,
) : (Invoice) -> Unit {
    /**
     * Same open action as the invoice card callbacks, as a reusable object.
     */
    override fun invoke(invoice: Invoice) {
        openInvoice(vm, web, invoice)
    }
}
