/*
 * Holds one tariff plan's name, description, price and camera and tracker limits, built from a
 * JSON object by from().
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Tariff object. */
data class Tariff(
    val id: Long,
    val name: String,
    val description: String,
    val price: String,            // pre-formatted
    val priceValue: Double,
    val vatTitle: String,
    val maxCameras: Int,
    val maxTrackers: Int,
) {
    companion object {
        /**
         * Any numeric field whose helper returns null becomes zero, so a missing limit reads as 0
         * cameras or trackers.
         */
        fun from(o: JSONObject) = Tariff(
            o.lng("id") ?: 0,
            o.str("name"),
            o.str("description"),
            o.str("price"),
            o.dbl("price_value") ?: 0.0,
            o.str("vat_title"),
            o.int("max_cameras") ?: 0,
            o.int("max_trackers") ?: 0,
        )
    }
}
