/*
 * Turns a billing JSON object into one immutable snapshot of account status, debt, invoices,
 * payments, usage, offer acceptance and payment requisites. BillingState.from reads each field by
 * its snake_case key and hands nested objects to the Tariff, Invoice and PaymentRow factories.
 * Usage counters go through parseUsage. Nothing is kept beyond the returned object.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/**
 * Fields mirror the JSON keys read in from; debt is held both as display text and as the Double
 * debtValue.
 */
data class BillingState(
    val noAccount: Boolean,
    val status: String,
    val statusTitle: String,
    val isSuspended: Boolean,
    val isTrial: Boolean,
    val trialTitle: String,
    val trialReason: String,
    val tariff: Tariff?,
    val tariffs: List<Tariff>,
    val debt: String,
    val debtValue: Double,
    val hasDebt: Boolean,
    val balance: String,
    val due: String,
    val suspendAt: String,
    val daysOverdue: Int,
    val openInvoices: List<Invoice>,
    val invoices: List<Invoice>,
    val payments: List<PaymentRow>,
    val camera: Usage,      // used / limit
    val tracker: Usage,
    val canPay: Boolean,
    val providerReal: Boolean,
    val offerVersion: String,
    val offerAccepted: Boolean,
    val offerAcceptedAt: String,
    val offerAcceptedVersion: String,
    val methods: List<Pair<String, String>>,
    val requisites: Requisites?,
) {
    companion object {
        /**
         * A missing usage object or sub-key yields Usage(0, 0); inside a present node a missing
         * used or limit becomes 0, so {"camera":{"used":2}} gives Usage(2, 0).
         */
        private fun parseUsage(obj: JSONObject?, key: String): Usage {
            val node = obj?.obj(key)
            return if (node != null) {
                Usage(node.int("used") ?: 0, node.int("limit") ?: 0)
            } else Usage(0, 0)
        }
        /**
         * Absent numeric keys fall back to 0 or 0.0, and an absent tariff or requisites object
         * leaves that field null; each list is mapped element by element from its array.
         */
        fun from(o: JSONObject): BillingState {
            val usage = o.obj("usage")
            val requisitesObj = o.obj("requisites")
            // providerReal is the only flag read with true as the second argument, and methods
            // becomes code-to-title pairs in array order.
            return BillingState(
                noAccount = o.bool("no_account"),
                status = o.str("status"),
                statusTitle = o.str("status_title"),
                isSuspended = o.bool("is_suspended"),
                isTrial = o.bool("is_trial"),
                trialTitle = o.str("trial_title"),
                trialReason = o.str("trial_reason"),
                tariff = o.obj("tariff")?.let(Tariff::from),
                tariffs = o.arr("tariffs").objects().map(Tariff::from),
                debt = o.str("debt"),
                debtValue = o.dbl("debt_value") ?: 0.0,
                hasDebt = o.bool("has_debt"),
                balance = o.str("balance"),
                due = o.str("due"),
                suspendAt = o.str("suspend_at"),
                daysOverdue = o.int("days_overdue") ?: 0,
                openInvoices = o.arr("open_invoices").objects().map(Invoice::from),
                invoices = o.arr("invoices").objects().map(Invoice::from),
                payments = o.arr("payments").objects().map(PaymentRow::from),
                camera = parseUsage(usage, "camera"),
                tracker = parseUsage(usage, "tracker"),
                canPay = o.bool("can_pay"),
                providerReal = o.bool("provider_real", true),
                offerVersion = o.str("offer_version"),
                offerAccepted = o.bool("offer_accepted"),
                offerAcceptedAt = o.str("offer_accepted_at"),
                offerAcceptedVersion = o.str("offer_accepted_version"),
                methods = o.arr("methods").objects()
                    .map { it.str("code") to it.str("title") },
                requisites = requisitesObj?.let {
                    // Requisites is built positionally, so this argument order must match its
                    // constructor; payment_method is read with "card" as the second argument.
                    Requisites(it.str("legal_name"), it.str("inn"), it.str("kpp"),
                        it.str("legal_address"), it.str("doc_email"),
                        it.str("payment_method", "card"))
                },
            )
        }
    }
}
