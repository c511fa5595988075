/*
 * Turns one payment JSON object into a PaymentRow via the companion from, reading snake_case keys
 * as strings and the receipts array as a list of strings.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class PaymentRow(
    val id: Long, val createdAt: String, val amount: String, val method: String,
    val methodTitle: String, val status: String, val statusTitle: String,
    val receipts: List<String>,
) {
    companion object {
        /**
         * A null id becomes 0.
         */
        fun from(o: JSONObject) = PaymentRow(
            id = o.lng("id") ?: 0, createdAt = o.str("created_at"), amount = o.str("amount"),
            method = o.str("method"), methodTitle = o.str("method_title"),
            status = o.str("status"), statusTitle = o.str("status_title"),
            receipts = o.arr("receipts").strings(),
        )
    }
}
