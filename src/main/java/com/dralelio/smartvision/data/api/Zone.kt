/*
 * Turns a zone JSON object into a Zone. from sends the points array to points and reads every
 * other field through JSONObject helper extensions. Fields those helpers return as null get fixed
 * defaults.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONArray
import org.json.JSONObject

// ===== Зоны на карте =====

/**
 * Зона контроля.
 */
data class Zone(
    val id: Long,
    val name: String,
    val description: String,
    val kind: String,
    val points: List<LatLon>,
    val radiusM: Double,
    val widthM: Double,
    val color: String,                // hex #RRGGBB
    val fontSize: Int,
    val zoomMin: Int,
    val zoomMax: Int,
    val areaM2: Double,
    val perimeterM: Double,
    val isActive: Boolean,
    val notifyEnter: Boolean,
    val notifyExit: Boolean,
    val notifySpeedKmh: Int,
    val notifyStayMin: Int,
    val notifyAbsentHours: Int,
    val cooldownMin: Int,
    val trackerIds: List<Long>,
    val insideCount: Int,
    val account: String
) {
    companion object {
        /**
         * A null array gives an empty list. Each entry must itself be an array of at least two
         * values, and other entries are skipped; for example, [[1,2],[3]] yields one point.
         */
        fun points(a: JSONArray?): List<LatLon> {
            val out = ArrayList<LatLon>()
            for (i in 0 until (a?.length() ?: 0)) {
                val p = a?.optJSONArray(i) ?: continue
                // Elements after the first two are ignored, and org.json's optDouble gives NaN for
                // a non-numeric value instead of throwing.
                if (p.length() >= 2) out.add(LatLon(p.optDouble(0), p.optDouble(1)))
            }
            return out
        }
        /**
         * Defaults used when a helper yields null: kind polygon, color #3B82F6, font 14, zoom
         * range 1 to 20, and a cooldown of 15. Other numbers fall back to 0.
         */
        fun from(o: JSONObject) = Zone(
            id = o.lng("id") ?: 0,
            name = o.str("name"),
            description = o.str("description"),
            kind = o.str("kind", "polygon"),
            points = points(o.arr("points")),
            radiusM = o.dbl("radius_m") ?: 0.0,
            widthM = o.dbl("width_m") ?: 0.0,
            color = o.str("color", "#3B82F6"),
            fontSize = o.int("font_size") ?: 14,
            zoomMin = o.int("zoom_min") ?: 1,
            zoomMax = o.int("zoom_max") ?: 20,
            areaM2 = o.dbl("area_m2") ?: 0.0,
            perimeterM = o.dbl("perimeter_m") ?: 0.0,
            isActive = o.bool("is_active", true),
            notifyEnter = o.bool("notify_enter"),
            notifyExit = o.bool("notify_exit"),
            notifySpeedKmh = o.int("notify_speed_kmh") ?: 0,
            notifyStayMin = o.int("notify_stay_min") ?: 0,
            notifyAbsentHours = o.int("notify_absent_hours") ?: 0,
            cooldownMin = o.int("cooldown_min") ?: 15,
            trackerIds = o.arr("tracker_ids").longs(),
            insideCount = o.int("inside_count") ?: 0,
            account = o.str("account")
        )
    }
}
