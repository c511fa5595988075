package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dralelio.smartvision.data.api.Invoice
import com.dralelio.smartvision.i18n.tr

internal class BillingInvoicesItem(
    private val closed: List<Invoice>,
    private val vm: BillingViewModel,
    private val web: MutableState<WebReq?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on vm only, so passing a new web instance alone does not rebuild the captured open
        // action.
        val openAction = remember(vm) { openInvoiceAction(vm, web) }
        InvoicesCard(tr("Счета"), closed, false, openAction) {}
    }
}
