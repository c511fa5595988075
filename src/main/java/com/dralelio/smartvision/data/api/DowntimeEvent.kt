package com.dralelio.smartvision.data.api

/** Recent downtime event row. */
data class DowntimeEvent(
    val time: String,
    val latencyMs: Double?,
    val name: String,
    val location: String,
)
