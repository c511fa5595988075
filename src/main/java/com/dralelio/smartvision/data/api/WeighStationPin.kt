/*
 * Builds weigh-station map pins from JSON objects and returns null instead of a pin when a
 * coordinate cannot be read.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

// ===== Весовые станции =====

/** Точка весовой станции на карте. Без координат не создаётся. */
data class WeighStationPin(
    val id: Long,
    val title: String,
    val lat: Double,
    val lon: Double,
    val precision: String
) {
    companion object {
        fun from(o: JSONObject): WeighStationPin? {
            // A missing lat or lon ends parsing with null, while a missing id falls back to 0.
            val lat = o.dbl("lat") ?: return null
            val lon = o.dbl("lon") ?: return null
            return WeighStationPin(
                id = o.lng("id") ?: 0,
                title = o.str("title").ifBlank { o.str("name") },
                lat = lat,
                lon = lon,
                precision = o.str("precision")
            )
        }
    }
}
