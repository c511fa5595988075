package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.BillingState
import com.dralelio.smartvision.data.api.Invoice
import com.dralelio.smartvision.i18n.tr
import kotlinx.coroutines.CoroutineScope

/** Счета «К оплате» (открытые). */
internal class BillingInvoices(
    private val state: BillingState,
    private val vm: BillingViewModel,
    private val scope: CoroutineScope,
    private val web: MutableState<WebReq?>,
    private val paying: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val title = tr("К оплате")
        val open = state.openInvoices
        // Pay buttons are enabled only when payment is possible and the offer is accepted.
        val payable = state.canPay && state.offerAccepted
        // Remembered so InvoicesCard gets the same lambdas across recompositions.
        val onOpen: (Invoice) -> Unit = remember(vm) {
            { invoice ->
                openInvoice(vm, web, invoice)
            }
        }
        // Pays the tapped invoice's id, unlike the banner, which always pays the first open
        // invoice.
        val onPay: (Invoice) -> Unit = remember(scope, vm) {
            {
                pay(scope, paying, vm, web, it.id)
            }
        }
        InvoicesCard(
            title = title,
            open = open,
            payable = payable,
            onOpen = onOpen,
            onPay = onPay,
        )
    }
}
