/*
 * Decodes a server JSON object into a typed snapshot of user identity, billing, title lookup
 * tables, tracking and video settings and device info, and keeps the source object in raw. from
 * reads the nested sections whoami, site, objects, tracking, video, buildings and device, and
 * substitutes defaults where values are absent. protocolTitle then looks up titles in the ordered
 * protocol pairs.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/**
 * Server bootstrap payload, decoded once and reused by every screen.
 */
data class Bootstrap(
    val me: Me,
    val billingStatus: String,
    val siteUrl: String,
    val kindTitles: Map<String, String>,
    val stateTitles: Map<String, String>,
    val eventTitles: Map<String, String>,
    val plateTitles: Map<String, String>,
    val objectPeriods: List<String>,
    val videoChannels: Int,
    val videoMaxTiles: Int,
    val protocols: List<Pair<String, String>>,      // (code, title) in server order
    val idLength: Map<String, Int>,                 // protocol code -> id length
    val ptzIds: Set<Long>,
    val geocoderOn: Boolean,
    val device: MobileDevice?,
    val raw: JSONObject,
) {
    /**
     * The first pair whose code equals p wins, and an unknown code gives "?".
     */
    fun protocolTitle(p: String): String =
        protocols.firstOrNull { it.first == p }?.second ?: "?"

    companion object {
        fun from(o: JSONObject): Bootstrap {
            // A missing objects or tracking section becomes an empty object, so the reads below
            // fall back to their defaults.
            val objects = o.obj("objects") ?: JSONObject()
            val tracking = o.obj("tracking") ?: JSONObject()
            // An absent periods section gives 1h, 6h, 24h and 7d, but an empty one gives an empty
            // list.
            val periods = objects.obj("periods")
            // In idLength, an unreadable length maps to 0. geocoderOn is true when buildings is
            // missing, and true is also passed as the fallback for the key.
            return Bootstrap(
                me = Me.from(o.obj("whoami") ?: JSONObject()),
                billingStatus = o.str("billing_status"),
                siteUrl = o.obj("site")?.str("site_url").orEmpty(),
                kindTitles = objects.strMap("kind_titles"),
                stateTitles = objects.strMap("state_titles"),
                eventTitles = objects.strMap("event_titles"),
                plateTitles = objects.strMap("plate_titles"),
                objectPeriods = periods?.keys()?.asSequence()?.toList() ?: listOf("1h", "6h", "24h", "7d"),
                videoChannels = tracking.int("video_channels") ?: 4,
                videoMaxTiles = tracking.int("video_max_tiles") ?: 4,
                protocols = tracking.arr("protocols").pairs(),
                idLength = tracking.obj("id_length")?.let { il ->
                    il.keys().asSequence().associateWith { k -> il.int(k) ?: 0 }
                }.orEmpty(),
                ptzIds = o.obj("video")?.arr("ptz_ids").longs().toSet(),
                geocoderOn = o.obj("buildings")?.bool("geocoder_on", true) ?: true,
                device = o.obj("device")?.let { MobileDevice.from(it) },
                raw = o,
            )
        }
    }
}
