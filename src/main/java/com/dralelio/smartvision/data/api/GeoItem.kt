/*
 * Builds a labelled coordinate from one JSON object, or returns null when either coordinate is
 * absent.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Labelled geographic position; the label falls back to address, then name. */
data class GeoItem(
    val label: String,
    val lat: Double,
    val lon: Double,
    val precision: String,
) {
    companion object {
        fun from(o: JSONObject): GeoItem? {
            // Both coordinates are required, so any caller must handle a null item instead of
            // getting a partial position.
            val lat = o.dbl("lat") ?: return null
            val lon = o.dbl("lon") ?: return null
            val label = o.str("label").takeIf { it.isNotBlank() }
                ?: o.str("address").takeIf { it.isNotBlank() }
                ?: o.str("name")
            return GeoItem(label, lat, lon, o.str("precision"))
        }
    }
}
