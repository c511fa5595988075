package com.dralelio.smartvision.data.api

/**
 * Реквизиты заказчика (юрлицо / ИП).
 */
data class Requisites(
    val legalName: String,
    val inn: String,
    val kpp: String,
    val legalAddress: String,
    val docEmail: String,
    val paymentMethod: String,
)
