/*
 * Maps one invoice JSON object onto a flat record that keeps amounts, dates and titles as text.
 * Only the id, the numeric debt and the open flag are typed.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Invoice as parsed from an API JSON object. */
data class Invoice(
    val id: Long,
    val number: String,
    val period: String,
    val issued: String,
    val due: String,
    val suspendAt: String,
    val amount: String,
    val vatAmount: String,
    val vatTitle: String,
    val paid: String,
    val debt: String,
    val debtValue: Double,
    val status: String,
    val statusTitle: String,
    val isOpen: Boolean,
) {
    companion object {
        /**
         * Unlike GeoItem.from, this never returns null. A missing id gives 0 and a missing
         * debt_value gives 0.0, so zero can also mean absent. The debt text and debtValue come
         * from separate keys and are not checked against each other.
         */
        fun from(o: JSONObject) = Invoice(
            id = o.lng("id") ?: 0L,
            number = o.str("number"),
            period = o.str("period"),
            issued = o.str("issued"),
            due = o.str("due"),
            suspendAt = o.str("suspend_at"),
            amount = o.str("amount"),
            vatAmount = o.str("vat_amount"),
            vatTitle = o.str("vat_title"),
            paid = o.str("paid"),
            debt = o.str("debt"),
            debtValue = o.dbl("debt_value") ?: 0.0,
            status = o.str("status"),
            statusTitle = o.str("status_title"),
            isOpen = o.bool("is_open"),
        )
    }
}
