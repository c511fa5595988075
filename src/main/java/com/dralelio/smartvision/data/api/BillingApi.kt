/*
 * Wraps the billing endpoints as ApiClient extensions: reading the state through
 * BillingState.from, accepting the offer, creating a payment and sending payer requisites. Each
 * one goes through ApiClient's get or post.
 */
package com.dralelio.smartvision.data.api

// --- Биллинг -----------------------------------------------------------------

suspend fun ApiClient.billingState(): BillingState =
    BillingState.from(get("/api/billing/state/"))

/** Принимает договор-оферту. */
suspend fun ApiClient.billingAcceptOffer() {
    post("/api/billing/offer/accept/")
}

/**
 * Создаёт платёж и возвращает ссылку на страницу оплаты.
 */
suspend fun ApiClient.billingPay(invoiceId: Long?): String {
    val body = mutableMapOf<String, Any>()
    // When invoiceId is null the key is left out entirely, so an empty map is posted instead of a
    // null field.
    if (invoiceId != null) body["invoice_id"] = invoiceId
    // The payment page link is the confirmation_url string of the response.
    return post("/api/billing/pay/", body).str("confirmation_url")
}

/** Отправляет реквизиты плательщика. */
suspend fun ApiClient.billingRequisites(r: Requisites) {
    // Requisites properties are sent under snake_case keys.
    post(
        "/api/billing/requisites/",
        mapOf(
            "legal_name" to r.legalName,
            "inn" to r.inn,
            "kpp" to r.kpp,
            "legal_address" to r.legalAddress,
            "doc_email" to r.docEmail,
            "payment_method" to r.paymentMethod,
        ),
    )
}
