// Stand-in endpoints of the objects area (part of the stand-in server, see StubServer.kt): the
// account's objects ("objects") with their live state worked out at each request from the bound
// tracker ("trackers", its fixes in "track_points"), trunk ("trunks") and cameras ("cameras"); the
// editor's choices, create, update, delete and pulling a trunk's cameras; the state band (the tracking
// stand-in serves the track) built from the tracker's fixes; and an address lookup over the small "places" list (no
// outside geocoder stands behind it; the reports stand-in names a point from the same list).
package com.dralelio.smartvision.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private val PERIOD_SEC = mapOf("1h" to 3_600L, "6h" to 21_600L, "24h" to 86_400L, "7d" to 604_800L)

private fun ids(o: JSONObject, key: String): List<Long> =
    o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getLong(it) } } ?: emptyList()

internal fun StubServer.objectsRoutes() {
    // The seed gives fixes as seconds before the server starts.
    val started = Instant.now().epochSecond
    rows("track_points").forEach { if (!it.has("ts")) it.put("ts", started - it.optLong("ago_sec")) }

    fun now() = Instant.now().epochSecond.toDouble()
    fun accountOf(c: Call) = c.user!!.optLong("account_id")
    fun mine(c: Call, table: String) = rows(table).filter { it.optLong("account_id") == accountOf(c) }
    fun obj(c: Call, id: String) = mine(c, "objects").firstOrNull { it.getLong("id") == id.toLong() }
    fun canEdit(c: Call) = me(c.user!!).optBoolean("can_edit")
    fun tracker(o: JSONObject) = o.optLong("tracker_id").takeIf { it > 0 }?.let { row("trackers", it) }
    fun trunk(o: JSONObject) = o.optLong("trunk_id").takeIf { it > 0 }?.let { row("trunks", it) }
    fun cameras(o: JSONObject) = ids(o, "camera_ids").mapNotNull { row("cameras", it) }
    fun fixes(trackerId: Long, from: Double = 0.0) = rows("track_points")
        .filter { it.optLong("tracker_id") == trackerId && it.getDouble("ts") >= from }.sortedBy { it.getDouble("ts") }
    fun periodFrom(c: Call) = now() - (PERIOD_SEC[c.param("period")] ?: 86_400L)
    /** Online when any of its equipment is. */
    fun online(o: JSONObject) = tracker(o)?.optBoolean("online")
        ?: (trunk(o)?.optBoolean("online") == true || cameras(o).any { it.optString("status") == "up" })
    /** The vehicle is where its tracker is; a site stands where it was put. */
    fun place(o: JSONObject): Pair<Any, Any> {
        val pos = tracker(o)?.optJSONObject("pos")?.takeIf { o.optString("kind") == "vehicle" } ?: o
        return (pos.opt("lat") ?: JSONObject.NULL) to (pos.opt("lon") ?: JSONObject.NULL)
    }
    fun age(t: JSONObject) = fixes(t.getLong("id")).lastOrNull()?.let { now() - it.getDouble("ts") }
    fun camStream(cam: JSONObject, ext: String) = "/go2rtc/api/stream.$ext?src=cam${cam.getLong("id")}"

    fun listRow(o: JSONObject): JSONObject {
        val t = tracker(o)
        val tk = trunk(o)
        val cams = cameras(o)
        val (lat, lon) = place(o)
        return JSONObject().put("id", o.getLong("id")).put("name", o.optString("name")).put("kind", o.optString("kind"))
            .put("code", o.optString("code")).put("subtitle", o.optString("subtitle")).put("online", online(o))
            .put("speed_kmh", t?.optJSONObject("pos")?.opt("speed_kmh")).put("lat", lat).put("lon", lon)
            .put("age_sec", t?.let(::age)).put("cameras", cams.size).put("cameras_up", cams.count { it.optString("status") == "up" })
            .put("has_track", t != null && fixes(t.getLong("id")).isNotEmpty())
            .put("equipment", JSONObject()
                .put("tracker", t?.let { JSONObject().put("id", it.getLong("id")).put("name", it.optString("plate").ifBlank { it.optString("phone") })
                    .put("online", it.optBoolean("online")).put("has_video", it.optBoolean("has_video")) })
                .put("trunk", tk?.let { JSONObject().put("id", it.getLong("id")).put("name", it.optString("name"))
                    .put("state", it.optString("state")).put("online", it.optBoolean("online")) })
                .put("cameras", JSONArray(cams.map { JSONObject().put("id", it.getLong("id")).put("name", it.optString("name")).put("status", it.optString("status")) })))
    }

    fun card(o: JSONObject): JSONObject {
        val t = tracker(o)
        val pos = t?.optJSONObject("pos")
        val (lat, lon) = place(o)
        val kindTitles = db.getJSONObject("bootstrap").getJSONObject("objects").getJSONObject("kind_titles")
        return JSONObject().put("id", o.getLong("id")).put("name", o.optString("name")).put("kind", o.optString("kind"))
            .put("kind_title", kindTitles.optString(o.optString("kind"))).put("code", o.optString("code"))
            .put("subtitle", o.optString("subtitle")).put("note", o.optString("note")).put("online", online(o))
            .put("lat", lat).put("lon", lon)
            .put("tracker", t?.let { JSONObject().put("id", it.getLong("id")).put("phone", it.optString("phone"))
                .put("protocol", it.optString("protocol")).put("plate", it.optString("plate")).put("has_video", it.optBoolean("has_video"))
                .put("online", it.optBoolean("online")).put("age_sec", age(it)).put("lat", pos?.opt("lat")).put("lon", pos?.opt("lon"))
                .put("speed_kmh", pos?.opt("speed_kmh")).put("course", pos?.opt("course")) })
            .put("trunk", trunk(o)?.let { JSONObject(it.toString()).apply { remove("camera_ids"); remove("account_id") } })
            .put("cameras", JSONArray(cameras(o).map {
                JSONObject().put("id", it.getLong("id")).put("name", it.optString("name")).put("location", it.optString("location"))
                    .put("status", it.optString("status")).put("ptz", it.optBoolean("ptz"))
                    .put("stream", camStream(it, "m3u8")).put("mp4", camStream(it, "mp4")).put("frame", it.optString("frame"))
            }))
            .put("plates", JSONArray(listOfNotNull(o.optString("code").takeIf { o.optString("kind") == "vehicle" && it.isNotBlank() })))
    }

    /** Writes the editor's form into [o]; answers the error, or null when the form is valid. */
    fun save(c: Call, o: JSONObject): Reply? {
        if (!canEdit(c)) return error(403, "Editing is not allowed", "forbidden")
        val name = c.param("name").orEmpty().trim()
        if (name.isEmpty()) return error(400, "Name is required", "name")
        fun own(table: String, key: String) = c.param(key)?.toLongOrNull()?.let { id -> mine(c, table).firstOrNull { it.getLong("id") == id } }
        if (c.param("tracker").orEmpty().isNotEmpty() && own("trackers", "tracker") == null) return error(400, "Unknown tracker", "tracker")
        if (c.param("trunk").orEmpty().isNotEmpty() && own("trunks", "trunk") == null) return error(400, "Unknown trunk", "trunk")
        o.put("name", name).put("kind", c.param("kind") ?: "vehicle").put("is_active", c.flag("is_active"))
        for (k in listOf("code", "subtitle", "note")) o.put(k, c.param(k).orEmpty().trim())
        for (k in listOf("lat", "lon")) o.put(k, c.param(k)?.toDoubleOrNull() ?: JSONObject.NULL)
        // The bindings come only when the form loaded its choices.
        if (c.has("tracker")) o.put("tracker_id", own("trackers", "tracker")?.getLong("id") ?: JSONObject.NULL)
        if (c.has("trunk")) o.put("trunk_id", own("trunks", "trunk")?.getLong("id") ?: JSONObject.NULL)
        if (c.has("cameras")) o.put("camera_ids", JSONArray(c.form["cameras"].orEmpty().mapNotNull { it.toLongOrNull() }))
        return null
    }

    route("GET", "/api/objects/") { c, _ -> ok(JSONObject().put("objects", JSONArray(mine(c, "objects").map(::listRow)))) }
    route("GET", "/api/objects/choices/") { c, _ ->
        // A tracker or trunk bound to another object is not offered; cameras may serve several.
        val other = mine(c, "objects").filter { it.getLong("id") != c.param("object")?.toLongOrNull() }
        val busyTrackers = other.map { it.optLong("tracker_id") }.toSet()
        val busyTrunks = other.map { it.optLong("trunk_id") }.toSet()
        ok(JSONObject()
            .put("trackers", JSONArray(mine(c, "trackers").filter { it.getLong("id") !in busyTrackers }.map {
                JSONObject().put("id", it.getLong("id")).put("name", it.optString("name")).put("phone", it.optString("phone")).put("protocol", it.optString("protocol"))
            }))
            .put("trunks", JSONArray(mine(c, "trunks").filter { it.getLong("id") !in busyTrunks }.map {
                JSONObject().put("id", it.getLong("id")).put("name", it.optString("name")).put("state", it.optString("state"))
            }))
            .put("cameras", JSONArray(mine(c, "cameras").map {
                JSONObject().put("id", it.getLong("id")).put("name", it.optString("name")).put("location", it.optString("location"))
            })))
    }
    route("GET", "/api/objects/(\\d+)/") { c, g -> obj(c, g[0])?.let { ok(JSONObject().put("object", card(it))) } ?: notFound() }
    route("POST", "/api/objects/create/") { c, _ ->
        val o = JSONObject().put("account_id", accountOf(c)).put("camera_ids", JSONArray())
        save(c, o) ?: ok(JSONObject().put("id", insert("objects", o).getLong("id")))
    }
    route("POST", "/api/objects/(\\d+)/update/") { c, g ->
        val o = obj(c, g[0]) ?: return@route notFound()
        save(c, o) ?: ok(JSONObject().put("id", o.getLong("id")))
    }
    route("POST", "/api/objects/(\\d+)/delete/") { c, g ->
        val o = obj(c, g[0]) ?: return@route notFound()
        if (!canEdit(c)) return@route error(403, "Editing is not allowed", "forbidden")
        delete("objects", o.getLong("id"))
        ok()
    }
    route("POST", "/api/objects/(\\d+)/pull-cameras/") { c, g ->
        val o = obj(c, g[0]) ?: return@route notFound()
        if (!canEdit(c)) return@route error(403, "Editing is not allowed", "forbidden")
        val tk = trunk(o) ?: return@route error(400, "The object has no trunk", "no_trunk")
        val have = ids(o, "camera_ids")
        val added = ids(tk, "camera_ids").filter { it !in have }
        o.put("camera_ids", JSONArray(have + added))
        ok(JSONObject().put("added", added.size))
    }

    route("GET", "/api/objects/(\\d+)/timeline/") { c, g ->
        val o = obj(c, g[0]) ?: return@route notFound()
        val from = periodFrom(c)
        val to = now()
        val t = tracker(o)
        val pts = t?.let { fixes(it.getLong("id"), from) }.orEmpty()
        // A state runs from one fix to the next: moving or parked by the first fix's speed, and no
        // link when fixes are more than half an hour apart. Before the first fix nothing is known.
        val raw = mutableListOf<Triple<String, Double, Double>>()
        if (pts.isEmpty()) raw += Triple(if (t == null) "nodata" else "offline", from, to)
        else {
            raw += Triple("nodata", from, pts.first().getDouble("ts"))
            pts.zipWithNext { a, b ->
                val state = if (b.getDouble("ts") - a.getDouble("ts") > 1800) "offline" else if (a.optDouble("speed_kmh", 0.0) > 0) "move" else "park"
                raw += Triple(state, a.getDouble("ts"), b.getDouble("ts"))
            }
            val last = pts.last()
            raw += Triple(if (t?.optBoolean("online") == true) (if (last.optDouble("speed_kmh", 0.0) > 0) "move" else "park") else "offline", last.getDouble("ts"), to)
        }
        // Neighbours of one state join, and a span narrower than a pixel joins the one before it.
        val secPerPx = c.param("sec_per_px")?.toDoubleOrNull() ?: 1.0
        val spans = mutableListOf<Triple<String, Double, Double>>()
        for (s in raw.filter { it.third > it.second }) {
            val prev = spans.lastOrNull()
            if (prev != null && (prev.first == s.first || s.third - s.second < secPerPx)) spans[spans.lastIndex] = prev.copy(third = s.third)
            else spans += s
        }
        val marks = t?.let { d -> rows("geofence_events").filter { it.optLong("tracker_id") == d.getLong("id") && it.optDouble("ts") in from..to } }.orEmpty()
        ok(JSONObject().put("from", from).put("to", to)
            .put("spans", JSONArray(spans.map { JSONObject().put("state", it.first).put("t0", it.second).put("t1", it.third) }))
            .put("marks", JSONArray(marks.map { JSONObject().put("ts", it.optDouble("ts")).put("kind", "geofence").put("title", it.optString("kind_title")).put("count", 1) }))
            .put("states", JSONArray(spans.map { it.first }.distinct())))
    }
    route("GET", "/api/geo/suggest/") { c, _ ->
        val q = c.param("q").orEmpty().trim().lowercase()
        val found = rows("places").filter { q.isNotEmpty() && q in it.optString("name").lowercase() }
        ok(JSONObject().put("items", JSONArray(found.map { JSONObject(it.toString()).put("precision", "place") })))
    }
}
