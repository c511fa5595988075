/*
 * Builds an immutable record of one geofence event from a JSON object, reading its snake_case keys
 * through the lng, dbl, str and bool helpers.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class ZoneEvent(
    val id: Long, val ts: Double, val kind: String, val kindTitle: String,
    val geofenceId: Long?, val geofence: String,
    val trackerId: Long?, val tracker: String,
    val lat: Double?, val lon: Double?, val speedKmh: Double?,
    val detail: String, val notified: Boolean,
) {
    companion object {
        /**
         * When lng or dbl yields null, id falls back to 0 and ts to 0.0, while the two ids, the
         * coordinates and the speed keep null.
         */
        fun from(o: JSONObject) = ZoneEvent(
            id = o.lng("id") ?: 0, ts = o.dbl("ts") ?: 0.0, kind = o.str("kind"),
            kindTitle = o.str("kind_title"), geofenceId = o.lng("geofence_id"),
            geofence = o.str("geofence"), trackerId = o.lng("tracker_id"),
            tracker = o.str("tracker"), lat = o.dbl("lat"), lon = o.dbl("lon"),
            speedKmh = o.dbl("speed_kmh"), detail = o.str("detail"),
            notified = o.bool("notified"),
        )
    }
}
