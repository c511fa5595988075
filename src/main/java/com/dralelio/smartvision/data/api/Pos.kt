/*
 * Parses one JSON position object into a Pos, returning null when the object or either coordinate
 * is missing; the remaining fields take fallbacks or stay nullable.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Position report parsed from the API's JSON. */
data class Pos(
    val lat: Double, val lon: Double,
    val altitudeM: Double?, val speedKmh: Double,
    val course: Double?, val deviceTime: String,
    val accOn: Boolean?, val gpsValid: Boolean,
    val alarms: List<String>,
    val satellites: Int?, val rssi: Int?,
    val mileageKm: Double?, val fuelL: Double?,
    val extra: JSONObject?
) {
    companion object {
        fun from(o: JSONObject?): Pos? {
            o ?: return null
            // A report lacking lat or lon yields null, because no position is built without both
            // coordinates.
            val lat = o.dbl("lat") ?: return null
            val lon = o.dbl("lon") ?: return null
            // Altitude prefers altitude_m over altitude, a missing speed_kmh becomes 0.0,
            // gps_valid defaults to true, and acc_on stays nullable so that unknown differs from
            // false.
            return Pos(
                lat, lon,
                o.dbl("altitude_m") ?: o.dbl("altitude"),
                o.dbl("speed_kmh") ?: 0.0,
                o.dbl("course"),
                o.str("device_time"),
                o.boolOrNull("acc_on"),
                o.bool("gps_valid", true),
                o.alarmList(),
                o.int("satellites"),
                o.int("rssi"),
                o.dbl("mileage_km"),
                o.dbl("fuel_l"),
                o.obj("extra")
            )
        }
    }
}
