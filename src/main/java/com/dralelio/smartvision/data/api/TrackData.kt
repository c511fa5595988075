/*
 * Turns a JSON object into a TrackData, keeping only points with both lat and lon; total is read
 * from the JSON, not counted from kept points.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Трек машины; точки без координат отбрасываются. */
data class TrackData(
    val points: List<TrackPoint>,
    val total: Int,
    val distanceKm: Double
) {
    companion object {
        fun from(o: JSONObject) = TrackData(
            points = o.arr("points").objects().mapNotNull {
                val lat = it.dbl("lat")
                val lon = it.dbl("lon")
                // Such a point is dropped; a missing ts becomes 0.0, and speed_kmh may stay null.
                if (lat == null || lon == null) null
                else TrackPoint(it.dbl("ts") ?: 0.0, lat, lon, it.dbl("speed_kmh"))
            },
            total = o.int("total") ?: 0,
            distanceKm = o.dbl("distance_km") ?: 0.0,
        )
    }
}
