/*
 * Bundles a report's components, point and tracker counts, ms, notes, and its from and to bounds
 * as one read-only value.
 */
package com.dralelio.smartvision.ui.reports

data class ReportResult(
    val components: List<RComponent>,
    val points: Int,
    val ms: Int,
    val trackers: Int,
    val notes: List<String>,
    val from: Double,
    val to: Double,
)
