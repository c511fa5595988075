// Stand-in endpoints of the geofences area (part of the stand-in server, see StubServer.kt): zones of
// the signed-in user's account kept in the "geofences" table, their event journal ("geofence_events"),
// the palette and a GeoJSON export built from the zones' shapes (the zone editor and card read the
// account's trackers from the live tracking list, in TrackingRoutes.kt).
package com.dralelio.smartvision.stubs

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.geofencesRoutes() {
    fun accountOf(c: Call) = c.user!!.optLong("account_id")
    fun zones(c: Call) = rows("geofences").filter { it.optLong("account_id") == accountOf(c) }
    fun zone(c: Call, id: String) = zones(c).firstOrNull { it.getLong("id") == id.toLong() }
    fun trackerName(id: Long) = row("trackers", id)?.optString("name").orEmpty()

    /** Points of a zone as (lat, lon) pairs. */
    fun points(z: JSONObject): List<Pair<Double, Double>> = z.optJSONArray("points")?.let { a ->
        (0 until a.length()).map { a.getJSONArray(it).let { p -> p.getDouble(0) to p.getDouble(1) } }
    } ?: emptyList()

    /** Area and perimeter on a flat local projection: enough for a stand-in. */
    fun measure(z: JSONObject): Pair<Double, Double> {
        val pts = points(z)
        val r = z.optDouble("radius_m", 0.0)
        if (z.optString("kind") == "circle") return PI * r * r to 2 * PI * r
        if (pts.isEmpty()) return 0.0 to 0.0
        val m = 111_195.0
        val k = m * cos(Math.toRadians(pts.sumOf { it.first } / pts.size))
        val xy = pts.map { it.second * k to it.first * m }
        val closed = z.optString("kind") == "polygon"
        val ring = if (closed) xy + xy.first() else xy
        val perimeter = ring.zipWithNext { a, b -> hypot(b.first - a.first, b.second - a.second) }.sum()
        val area = if (!closed) 0.0 else abs(ring.zipWithNext { a, b -> a.first * b.second - b.first * a.second }.sum()) / 2
        return area to perimeter
    }

    fun out(z: JSONObject): JSONObject {
        val (area, perimeter) = measure(z)
        return JSONObject(z.toString()).put("area_m2", area).put("perimeter_m", perimeter)
            .put("account", account(z.optLong("account_id"))?.optString("name").orEmpty())
    }

    /** Writes the editor's form into [z]; answers the field errors, or null when it is valid. */
    fun save(c: Call, z: JSONObject): Reply? {
        val errors = JSONObject()
        val name = c.param("name").orEmpty().trim()
        if (name.isEmpty()) errors.put("name", JSONArray().put("Обязательное поле."))
        val kind = c.param("kind") ?: "polygon"
        val pts = runCatching { JSONArray(c.param("points") ?: "[]") }.getOrDefault(JSONArray())
        val min = mapOf("polygon" to 3, "line" to 2, "circle" to 1)[kind]
        if (min == null) errors.put("kind", JSONArray().put("Неизвестный тип зоны."))
        else if (pts.length() < min) errors.put("points", JSONArray().put("Нужно не меньше $min точек."))
        if (errors.length() > 0) return Reply(400, JSONObject().put("errors", errors))
        z.put("name", name).put("description", c.param("description").orEmpty()).put("kind", kind).put("points", pts)
            .put("color", c.param("color") ?: "#3B82F6").put("is_active", c.flag("is_active"))
            .put("notify_enter", c.flag("notify_enter")).put("notify_exit", c.flag("notify_exit"))
            .put("tracker_ids", JSONArray(c.param("tracker_ids") ?: "[]"))
        for (k in listOf("radius_m", "width_m")) z.put(k, c.param(k)?.toDoubleOrNull() ?: 0.0)
        for (k in listOf("font_size", "zoom_min", "zoom_max", "notify_speed_kmh", "notify_stay_min", "notify_absent_hours", "cooldown_min")) {
            c.param(k)?.toIntOrNull()?.let { z.put(k, it) }
        }
        return null
    }

    route("GET", "/api/geofences/") { c, _ ->
        ok(JSONObject().put("geofences", JSONArray(zones(c).map(::out))).put("palette", table("geofence_palette")))
    }
    route("POST", "/api/geofences/create/") { c, _ ->
        val z = JSONObject().put("account_id", accountOf(c)).put("inside_count", 0)
        save(c, z) ?: ok(JSONObject().put("geofence", out(insert("geofences", z))))
    }
    route("POST", "/api/geofences/(\\d+)/update/") { c, g ->
        val z = zone(c, g[0]) ?: return@route notFound()
        save(c, z) ?: ok(JSONObject().put("geofence", out(z)))
    }
    route("POST", "/api/geofences/(\\d+)/toggle/") { c, g ->
        val z = zone(c, g[0]) ?: return@route notFound()
        z.put("is_active", c.flag("is_active"))
        ok()
    }
    route("POST", "/api/geofences/(\\d+)/delete/") { c, g ->
        val z = zone(c, g[0]) ?: return@route notFound()
        delete("geofences", z.getLong("id"))
        // The zone's journal goes with it.
        rows("geofence_events").filter { it.optLong("geofence_id") == z.getLong("id") }
            .forEach { delete("geofence_events", it.getLong("id")) }
        ok()
    }
    route("GET", "/api/geofences/events/") { c, _ ->
        val mine = zones(c).associateBy { it.getLong("id") }
        val only = c.param("geofence")?.toLongOrNull()
        val events = rows("geofence_events")
            .filter { it.optLong("geofence_id") in mine && (only == null || it.optLong("geofence_id") == only) }
            .sortedByDescending { it.optDouble("ts") }
            .take(c.param("limit")?.toIntOrNull() ?: 50)
            .map { e ->
                JSONObject(e.toString()).put("geofence", mine[e.optLong("geofence_id")]?.optString("name"))
                    .put("tracker", trackerName(e.optLong("tracker_id")))
            }
        ok(JSONObject().put("events", JSONArray(events)))
    }
    route("GET", "/api/geofences/export/") { c, _ ->
        // GeoJSON wants [lon, lat]; a circle is its centre with the radius among the properties.
        val features = zones(c).map { z ->
            val pts = points(z).map { JSONArray().put(it.second).put(it.first) }
            val geometry = when (z.optString("kind")) {
                "circle" -> JSONObject().put("type", "Point").put("coordinates", pts.firstOrNull() ?: JSONArray())
                "line" -> JSONObject().put("type", "LineString").put("coordinates", JSONArray(pts))
                else -> JSONObject().put("type", "Polygon").put("coordinates", JSONArray().put(JSONArray(pts + pts.take(1))))
            }
            JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", JSONObject()
                .put("id", z.getLong("id")).put("name", z.optString("name")).put("kind", z.optString("kind"))
                .put("color", z.optString("color")).put("radius_m", z.optDouble("radius_m", 0.0))
                .put("width_m", z.optDouble("width_m", 0.0)))
        }
        val doc = JSONObject().put("type", "FeatureCollection").put("features", JSONArray(features))
        Reply(json = null, bytes = doc.toString().toByteArray(), contentType = "application/geo+json")
    }
}
