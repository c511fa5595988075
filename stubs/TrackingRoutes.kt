// Stand-in endpoints of the tracking area (part of the stand-in server, see StubServer.kt): the live
// list of the account's trackers ("trackers"; one that has a "route" moves to its next point on each
// poll) with the unknown devices that send packets but are not registered ("tracking_unknown"),
// route history ("track_points", shared with the objects card, kept as seconds before now), connectivity buckets computed from
// each tracker's "outages", the telemetry labels ("tracking_meta"), adding, editing and deleting
// trackers (the ID length from the bootstrap's tracking.id_length), and the weigh stations
// ("apvgk_stations"). No tracker stands behind it.
package com.dralelio.smartvision.stubs

import java.time.Instant
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.trackingRoutes() {
    /** The signed-in user's trackers (all of them for a superuser). */
    fun mine(c: Call) = rows("trackers").filter {
        c.user!!.optBoolean("is_superuser") || it.optLong("account_id") == c.user.optLong("account_id", -1)
    }
    fun tracker(c: Call, id: String) = mine(c).firstOrNull { it.getLong("id") == id.toLong() }
    fun rad(d: Double) = Math.toRadians(d)
    fun km(a: List<Double>, b: List<Double>): Double {
        val h = sin(rad(b[0] - a[0]) / 2).let { it * it } +
            cos(rad(a[0])) * cos(rad(b[0])) * sin(rad(b[1] - a[1]) / 2).let { it * it }
        return 6371.0 * 2 * atan2(sqrt(h), sqrt(1 - h))
    }
    fun course(a: List<Double>, b: List<Double>): Double {
        val y = sin(rad(b[1] - a[1])) * cos(rad(b[0]))
        val x = cos(rad(a[0])) * sin(rad(b[0])) - sin(rad(a[0])) * cos(rad(b[0])) * cos(rad(b[1] - a[1]))
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }
    fun point(a: JSONArray) = listOf(a.getDouble(0), a.getDouble(1))

    /** A tracker as the live list shows it; [tick] counts the polls and moves trackers along their route. */
    fun live(t: JSONObject, tick: Int): JSONObject {
        val o = JSONObject()
        for (k in listOf("id", "phone", "protocol", "has_video", "name", "plate", "note", "is_active", "online", "age_sec")) {
            if (t.has(k)) o.put(k, t.get(k))
        }
        o.put("account", account(t.optLong("account_id"))?.optString("name").orEmpty())
        // The server takes no packets from a switched-off tracker: it has no position.
        if (!t.optBoolean("is_active", true)) return o.put("online", false)
        val pos = JSONObject((t.optJSONObject("pos") ?: return o).toString())
        val route = t.optJSONArray("route")
        if (route != null && route.length() > 1 && t.optBoolean("online")) {
            val a = point(route.getJSONArray(tick % route.length()))
            val b = point(route.getJSONArray((tick + 1) % route.length()))
            pos.put("lat", a[0]).put("lon", a[1]).put("course", course(a, b))
        }
        return o.put("pos", pos)
    }

    route("GET", "/api/tracking/live/") { c, _ ->
        val tick = db.optInt("tracking_tick")
        db.put("tracking_tick", tick + 1)
        val devices = mine(c).map { live(it, tick) }
        val known = rows("trackers").map { it.optString("phone") }.toSet()
        val unknown = rows("tracking_unknown").filter { it.optString("phone") !in known }
        ok(JSONObject().put("devices", JSONArray(devices)).put("unknown", JSONArray(unknown))
            .put("online_count", devices.count { it.optBoolean("online") }))
    }
    route("GET", "/api/tracking/track/(\\d+)/") { c, g ->
        val t = tracker(c, g[0]) ?: return@route notFound()
        val (n, unit) = Regex("(\\d+)([hd])").matchEntire(c.param("period").orEmpty())?.destructured
            ?: return@route error(400, "Unknown period", "period")
        val span = n.toLong() * (if (unit == "h") 3600 else 86400)
        val now = Instant.now().epochSecond
        val pts = rows("track_points").filter { it.optLong("tracker_id") == t.getLong("id") && it.optLong("ago_sec") <= span }
            .sortedByDescending { it.optLong("ago_sec") }
        val distance = pts.zipWithNext { a, b -> km(listOf(a.getDouble("lat"), a.getDouble("lon")), listOf(b.getDouble("lat"), b.getDouble("lon"))) }.sum()
        ok(JSONObject().put("total", pts.size).put("distance_km", distance).put("points", JSONArray(pts.map {
            JSONObject().put("ts", now - it.optLong("ago_sec")).put("lat", it.getDouble("lat")).put("lon", it.getDouble("lon"))
                .put("speed_kmh", it.opt("speed_kmh"))
        })))
    }
    route("GET", "/api/tracking/uptime/") { c, _ ->
        val period = c.param("period") ?: "24h"
        val (bucket, n) = when (period) { "7d" -> 21_600L to 28; "30d" -> 86_400L to 30; else -> 3_600L to 24 }
        val span = bucket * n
        // Outages are [from, to] in seconds before now; this is how much of [lo, hi] they cover.
        fun down(outages: List<List<Long>>, lo: Long, hi: Long) =
            outages.sumOf { (from, to) -> (minOf(hi, from) - maxOf(lo, to)).coerceAtLeast(0L) }
        val devices = mine(c).filter { it.optBoolean("is_active", true) }.map { t ->
            val outages = t.optJSONArray("outages")?.let { a ->
                (0 until a.length()).map { a.getJSONArray(it).let { o -> listOf(o.getLong(0), o.getLong(1)) } }
            }.orEmpty()
            val online = (0 until n).map { k ->
                val hi = bucket * (n - k)
                1.0 - down(outages, hi - bucket, hi).toDouble() / bucket
            }
            val cuts = outages.map { down(listOf(it), 0, span) }.filter { it > 0 }
            JSONObject().put("id", t.getLong("id")).put("name", t.optString("name").ifBlank { t.optString("phone") })
                .put("plate", t.optString("plate")).put("online", JSONArray(online)).put("source", JSONArray(online.map { "" }))
                .put("catchup", JSONArray()).put("uptime_pct", online.average() * 100).put("gaps", cuts.size)
                .put("max_gap_sec", cuts.maxOrNull() ?: 0).put("online_now", t.optBoolean("online"))
        }
        ok(JSONObject().put("period", period).put("from", Instant.now().epochSecond - span).put("bucket_sec", bucket)
            .put("buckets", n).put("devices", JSONArray(devices)))
    }
    route("GET", "/api/tracking/meta/") { _, _ -> ok(JSONObject(db.getJSONObject("tracking_meta").toString())) }
    route("POST", "/api/tracking/devices/create/") { c, _ ->
        val tracking = db.getJSONObject("bootstrap").getJSONObject("tracking")
        val protocol = c.param("protocol").orEmpty()
        val protocols = tracking.getJSONArray("protocols").let { a -> (0 until a.length()).map { a.getJSONArray(it).getString(0) } }
        if (protocol !in protocols) return@route error(400, "Unknown protocol", "protocol")
        val phone = c.param("phone").orEmpty()
        val need = tracking.getJSONObject("id_length").optInt(protocol)
        if (phone.length != need || !phone.all(Char::isDigit)) return@route error(400, "The ID must have $need digits", "phone")
        if (rows("trackers").any { it.optString("phone") == phone }) return@route error(400, "This device is already registered", "phone")
        // A device that already sends packets comes online where it was seen.
        val seen = rows("tracking_unknown").firstOrNull { it.optString("phone") == phone }
        insert("trackers", JSONObject().put("account_id", c.user!!.optLong("account_id")).put("phone", phone)
            .put("protocol", protocol).put("name", c.param("name").orEmpty()).put("plate", c.param("plate").orEmpty())
            .put("note", c.param("note").orEmpty()).put("is_active", true).put("has_video", false)
            .put("online", seen != null).put("age_sec", 1).apply { seen?.optJSONObject("pos")?.let { put("pos", it) } })
        ok()
    }
    route("POST", "/api/tracking/devices/(\\d+)/update/") { c, g ->
        val t = tracker(c, g[0]) ?: return@route notFound()
        for (k in listOf("name", "plate", "note")) c.param(k)?.let { t.put(k, it) }
        if (c.has("is_active")) t.put("is_active", c.flag("is_active"))
        ok()
    }
    route("POST", "/api/tracking/devices/(\\d+)/delete/") { c, g ->
        val t = tracker(c, g[0]) ?: return@route notFound()
        delete("trackers", t.getLong("id"))
        ok()
    }
    route("GET", "/api/apvgk/") { _, _ -> ok(JSONObject().put("stations", table("apvgk_stations"))) }
}
