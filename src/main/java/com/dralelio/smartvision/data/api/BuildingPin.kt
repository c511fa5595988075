/*
 * Turns a JSON object into a building pin, or null when a coordinate is absent.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** A building with coordinates. */
data class BuildingPin(
    val id: Long,
    val name: String,
    val lat: Double,
    val lon: Double,
) {
    companion object {
        fun from(o: JSONObject): BuildingPin? {
            val lat = o.dbl("lat") ?: return null
            val lon = o.dbl("lon") ?: return null
            // A missing id defaults to 0, so several pins may share that id.
            return BuildingPin(
                id = o.lng("id") ?: 0L,
                name = o.str("name"),
                lat = lat, lon = lon,
            )
        }
    }
}
