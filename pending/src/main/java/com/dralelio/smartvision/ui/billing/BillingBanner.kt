package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.BillingState
import kotlinx.coroutines.CoroutineScope

/** Баннер вверху: состояние оплаты и действия по первому открытому счёту. */
internal class BillingBanner(
    private val state: BillingState,
    private val vm: BillingViewModel,
    private val scope: CoroutineScope,
    private val paying: MutableState<Boolean>,
    private val web: MutableState<WebReq?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val checking = vm.checking
        val unsure = vm.unsure
        // Read once per composition, so the banner gets a plain Boolean rather than the state
        // holder.
        val isPaying = paying.value
        // Pay and invoice actions both target only the first open invoice; with none open, tapping
        // does nothing.
        val onPay: () -> Unit = remember(state, scope, vm) {
            {
                state.openInvoices.firstOrNull()?.let {
                    pay(scope, paying, vm, web, it.id)
                }
            }
        }
        val onInvoice: () -> Unit = remember(state, vm) {
            {
                state.openInvoices.firstOrNull()?.let {
                    openInvoice(vm, web, it)
                }
            }
        }
        // Keyed on vm alone, so this callback is kept across recompositions until the view model
        // changes.
        val onCheck: () -> Unit = remember(vm) { { vm.checkNow() } }
        Banner(
            state = state,
            checking = checking,
            unsure = unsure,
            paying = isPaying,
            onPay = onPay,
            onInvoice = onInvoice,
            onCheck = onCheck,
        )
    }
}
