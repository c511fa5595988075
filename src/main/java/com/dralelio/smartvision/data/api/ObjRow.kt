/*
 * Maps one JSON object of the tracking screen into an ObjRow through the companion factory from,
 * which reads each field by its snake_case key and builds the nested badge and equipment.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Живой объект экрана трекинга. */
data class ObjRow(
    val id: Long, val name: String, val kind: String, val code: String,
    val subtitle: String, val online: Boolean, val speedKmh: Double?,
    val lat: Double?, val lon: Double?, val ageSec: Double?,
    val catchup: Boolean, val cameras: Int, val camerasUp: Int,
    val hasTrack: Boolean, val badge: RowBadge?, val equipment: Equipment,
) {
    companion object {
        /**
         * Null id and camera counts become 0; catchup depends only on hasNonNull for its key, and
         * badge stays null if obj returns null.
         */
        fun from(o: JSONObject) = ObjRow(
            id = o.lng("id") ?: 0, name = o.str("name"),
            kind = o.str("kind", "vehicle"), code = o.str("code"),
            subtitle = o.str("subtitle"), online = o.bool("online"),
            speedKmh = o.dbl("speed_kmh"), lat = o.dbl("lat"), lon = o.dbl("lon"),
            ageSec = o.dbl("age_sec"), catchup = o.hasNonNull("catchup"),
            cameras = o.int("cameras") ?: 0, camerasUp = o.int("cameras_up") ?: 0,
            hasTrack = o.bool("has_track"),
            badge = o.obj("badge")?.let { RowBadge(it.str("kind"), it.str("text")) },
            equipment = Equipment.from(o.obj("equipment")),
        )
    }
}
