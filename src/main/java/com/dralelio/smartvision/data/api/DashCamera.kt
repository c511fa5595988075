package com.dralelio.smartvision.data.api

/** Camera row of the dashboard camera table. */
data class DashCamera(
    val id: Long,
    val name: String,
    val location: String,
    val status: String?,
    val slaPct: Double,
    val slaThreshold: Double,
    val slaMet: Boolean,
)
