/*
 * Holds one device's uptime row: per-bucket online values that may be null, sources and catchup
 * flags, plus summary totals.
 */
package com.dralelio.smartvision.data.api

data class UptimeDevice(
    val id: Long,
    val name: String,
    val plate: String,
    val online: List<Double?>,
    val source: List<String>,
    val catchup: List<Boolean>,
    val uptimePct: Double?,
    val gaps: Int,
    val maxGapSec: Long,
    val onlineNow: Boolean,
)
