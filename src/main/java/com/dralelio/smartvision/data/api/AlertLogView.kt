package com.dralelio.smartvision.data.api

/** Запись журнала оповещений. */
data class AlertLogView(
    val time: String, val camera: String, val channel: String, val eventType: String,
    val status: String, val recipient: String, val detail: String,
)
