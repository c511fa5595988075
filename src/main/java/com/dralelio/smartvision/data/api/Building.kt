package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class Building(
    val id: Long,
    val name: String,
    val address: String,
    val lat: Double?,
    val lon: Double?,
    val source: String,
    val precision: String,
    val description: String,
    val isActive: Boolean,
    val account: String,
    val rooms: Int,
    val camerasCount: Int,
) {
    companion object {
        /**
         * A missing id, room or camera count becomes 0, coordinates stay null, and a building counts as
         * active unless is_active says otherwise.
         */
        fun from(o: JSONObject) = Building(
            id = o.lng("id") ?: 0,
            name = o.str("name"),
            address = o.str("address"),
            lat = o.dbl("lat"),
            lon = o.dbl("lon"),
            source = o.str("source"),
            precision = o.str("precision"),
            description = o.str("description"),
            isActive = o.bool("is_active", true),
            account = o.str("account"),
            rooms = o.int("rooms") ?: 0,
            camerasCount = o.int("cameras") ?: 0,
        )
    }
}
