/*
 * Groups the tracker and template lists with the retentionDays and maxPoints settings as one
 * read-only value.
 */
package com.dralelio.smartvision.ui.reports

data class ReportsMeta(
    val trackers: List<RTracker>,
    val templates: List<RTemplate>,
    val retentionDays: Int,
    val maxPoints: Int,
)
