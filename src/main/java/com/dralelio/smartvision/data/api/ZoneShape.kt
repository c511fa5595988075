/*
 * Parses a drawable zone from JSON by turning each points entry into a pair of its first two
 * values, then reading the id, name, kind, color and size fields.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class ZoneShape(
    val id: Long, val name: String, val kind: String, val color: String,
    val points: List<Pair<Double, Double>>, val radiusM: Double?, val widthM: Double?,
) {
    companion object {
        fun from(o: JSONObject): ZoneShape {
            val pts = o.arr("points")
            // Keep only point entries that hold at least two coordinates
            val list = buildList {
                // A missing points array gives zero iterations, so the !! below never runs on
                // null.
                for (i in 0 until (pts?.length() ?: 0)) {
                    val p = pts!!.optJSONArray(i) ?: continue
                    if (p.length() >= 2) add(p.optDouble(0) to p.optDouble(1))
                }
            }
            // The id tries "id", then "geofence_id", then 0; "#3B82F6" is passed as the color
            // fallback.
            return ZoneShape(
                id = (o.lng("id") ?: o.lng("geofence_id") ?: 0L), name = o.str("name"),
                kind = o.str("kind"), color = o.str("color", "#3B82F6"), points = list,
                radiusM = o.dbl("radius_m"), widthM = o.dbl("width_m"),
            )
        }
    }
}
