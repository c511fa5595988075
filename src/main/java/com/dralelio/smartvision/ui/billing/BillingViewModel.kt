/*
 * Holds the billing state loaded from the API and follows a newly started payment until it
 * resolves. startPayment records the ids of the payments already listed before it returns the
 * absolute payment URL. afterPayment then reloads every 3 seconds and looks for the first payment
 * whose id is not in that record. checking is true while that polling runs, and unsure marks a
 * timeout or a payment that is still pending. resetSession clears state, checking and unsure.
 */
package com.dralelio.smartvision.ui.billing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.data.api.BillingState
import com.dralelio.smartvision.data.api.Requisites
import com.dralelio.smartvision.data.api.billingAcceptOffer
import com.dralelio.smartvision.data.api.billingPay
import com.dralelio.smartvision.data.api.billingRequisites
import com.dralelio.smartvision.data.api.billingState
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import com.dralelio.smartvision.ui.components.Toasts
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Биллинг: реквизиты, оплата, история платежей. */
class BillingViewModel : PanoViewModel() {

    var state by mutableStateOf<BillingState?>(null)
        private set

    /** Идёт проверка статуса платежа. */
    var checking by mutableStateOf(false)
        private set

    /** Проверка не уложилась в отведённое время. */
    var unsure by mutableStateOf(false)
        private set

    /**
     * Ids of the payments that existed at the last startPayment; any listed payment outside this
     * set counts as new. resetSession does not clear it.
     */
    private var knownPayments = emptySet<Long>()

    override fun resetSession() {
        super.resetSession()
        state = null
        checking = false
        unsure = false
    }

    suspend fun reload() {
        // When load yields null, the previous state is kept.
        load { api.billingState() }?.let { state = it }
    }

    fun url(path: String): String = api.abs(path)

    fun acceptOffer() = act(tr("Условия оферты приняты")) {
        api.billingAcceptOffer()
        reload()
    }

    suspend fun startPayment(invoiceId: Long?): String {
        // The snapshot is taken before the payment is created, so the new payment is not already
        // known. With no state loaded, every later payment counts as new.
        knownPayments = state?.payments?.map { it.id }?.toSet() ?: emptySet()
        return api.abs(api.billingPay(invoiceId))
    }

    /** Ждём, пока появится НОВЫЙ платёж и станет succeeded;
     *  failed/canceled — сразу выходим. Таймаут ~60с → unsure. */
    fun afterPayment() {
        viewModelScope.launch {
            checking = true
            unsure = false
            // 20 rounds of 3000 ms give the roughly 60 s limit before unsure is set.
            repeat(20) {
                delay(3000)
                reload()
                val fresh = state?.payments?.firstOrNull { it.id !in knownPayments }
                when (fresh?.status) {
                    "succeeded" -> {
                        checking = false
                        Toasts.ok(tr("Оплата прошла"))
                        app.recheckAccess()
                        return@launch
                    }
                    "failed", "canceled" -> {
                        checking = false
                        Toasts.error(tr("Платёж не прошёл: {statusTitle}",
                            "statusTitle" to fresh.statusTitle.lowercase()))
                        return@launch
                    }
                    else -> {} // pending — ждём
                }
            }
            checking = false
            unsure = true
        }
    }

    /** Повторная проверка статуса нового платежа. */
    fun checkNow() = act {
        reload()
        app.recheckAccess()
        // Only a new payment that is still pending keeps unsure true. No new payment at all gives
        // null, which sets it false.
        unsure = state?.payments?.firstOrNull { it.id !in knownPayments }
            ?.status == "pending"
    }

    suspend fun saveRequisites(r: Requisites) {
        api.billingRequisites(r)
        reload()
    }
}
