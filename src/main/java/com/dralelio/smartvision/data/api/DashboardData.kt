/*
 * Builds the dashboard summary from a JSON object and turns each entry of the "cameras" and
 * "recent_downtime" arrays into DashCamera and DowntimeEvent rows. Where a lookup yields null,
 * counts default to 0, SLA percentages to 100.0, the threshold to 99.5 and the window to 24 hours.
 * statusOf then scans the parsed camera list for a matching id.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/*
 * Dashboard summary: KPI counts, the camera table and the recent-downtime list.
 */
data class DashboardData(
    val total: Int,
    val online: Int,
    val offline: Int,
    val overallSla: Double,
    val slaMetCount: Int,
    val slaWindowHours: Int,
    val cameras: List<DashCamera>,
    val recentDowntime: List<DowntimeEvent>,
) {
    /** Status of the camera with the given id, or null if it is not listed. */
    fun statusOf(id: Long): String? = cameras.firstOrNull { it.id == id }?.status

    companion object {
        /**
         * Downtime latency stays null when it is missing, unlike the SLA fields. A camera whose id
         * lookup yields null gets id 0, and sla_met defaults to true.
         */
        fun from(o: JSONObject) = DashboardData(
            total = o.int("total") ?: 0,
            online = o.int("online") ?: 0,
            offline = o.int("offline") ?: 0,
            overallSla = o.dbl("overall_sla") ?: 100.0,
            slaMetCount = o.int("sla_met_count") ?: 0,
            slaWindowHours = o.int("sla_window_hours") ?: 24,
            cameras = o.arr("cameras").objects().map { c ->
                DashCamera(
                    id = c.lng("id") ?: 0,
                    name = c.str("name"),
                    location = c.str("location"),
                    status = c.strOrNull("current_status"),
                    slaPct = c.dbl("sla_pct") ?: 100.0,
                    slaThreshold = c.dbl("sla_threshold") ?: 99.5,
                    slaMet = c.bool("sla_met", true),
                )
            },
            recentDowntime = o.arr("recent_downtime").objects().map { d ->
                DowntimeEvent(
                    time = d.str("time"),
                    latencyMs = d.dbl("latency_ms"),
                    name = d.str("name"),
                    location = d.str("location"),
                )
            },
        )
    }
}
