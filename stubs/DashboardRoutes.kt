// Stand-in endpoints of the analytics overview: the dashboard summary, its chart series and the
// "check now" probe and SLA runs. Every figure is computed from the cameras' state in the seed:
// `status` ("up"/"down") is what a probe finds, `latency_ms` what it measures, and `samples` holds
// the probe history as [time, latency] pairs (a null latency is a failed probe, a downtime).
// The seed gives the times as minutes ago; they become epoch seconds when the server starts.
package com.dralelio.smartvision.stubs

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

private val PERIOD_SEC = mapOf("1m" to 60L, "1h" to 3600L, "24h" to 86400L, "7d" to 604800L, "30d" to 2592000L)
private const val BUCKETS = 12

fun iso(epochSec: Long): String = OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSec), ZoneOffset.UTC).toString()

/** The cameras a user sees: those of the user's account, or all of them for a superuser. */
fun StubServer.visibleCameras(user: JSONObject): List<JSONObject> =
    rows("cameras").filter { user.optBoolean("is_superuser") || it.optLong("account_id") == user.optLong("account_id", -1) }

private fun samples(cam: JSONObject): List<Pair<Long, Double?>> {
    val a = cam.optJSONArray("samples") ?: return emptyList()
    return (0 until a.length()).map { a.getJSONArray(it).let { s -> s.getLong(0) to (if (s.isNull(1)) null else s.getDouble(1)) } }
}

/** Share of successful probes within the SLA window, in percent; 100 without probes. */
private fun StubServer.recalcSla(cam: JSONObject) {
    val from = Instant.now().epochSecond - db.getLong("sla_window_hours") * 3600
    val inWindow = samples(cam).filter { it.first >= from }
    val pct = if (inWindow.isEmpty()) 100.0 else inWindow.count { it.second != null } * 100.0 / inWindow.size
    cam.put("sla_pct", Math.round(pct * 100) / 100.0)
}

internal fun StubServer.dashboardRoutes() {
    val now = Instant.now().epochSecond
    for (cam in rows("cameras")) {
        val seeded = cam.optJSONArray("samples") ?: JSONArray()
        for (i in 0 until seeded.length()) seeded.getJSONArray(i).let { it.put(0, now - it.getLong(0) * 60) }
        cam.put("samples", seeded)
        recalcSla(cam)
    }

    route("GET", "/api/dashboard/") { c, _ ->
        val cams = visibleCameras(c.user!!).filter { it.optBoolean("is_active", true) }
        val online = cams.count { it.optString("status") == "up" }
        val met = cams.count { it.getDouble("sla_pct") >= it.optDouble("sla_threshold", 99.5) }
        val downs = cams.flatMap { cam -> samples(cam).filter { it.second == null }.map { it.first to cam } }
            .sortedByDescending { it.first }.take(50)
        ok(JSONObject()
            .put("total", cams.size).put("online", online).put("offline", cams.size - online)
            .put("overall_sla", if (cams.isEmpty()) 100.0 else Math.round(cams.sumOf { it.getDouble("sla_pct") } / cams.size * 100) / 100.0)
            .put("sla_met_count", met).put("sla_window_hours", db.getLong("sla_window_hours"))
            .put("cameras", JSONArray(cams.map {
                JSONObject().put("id", it.getLong("id")).put("name", it.optString("name")).put("location", it.optString("location"))
                    .put("current_status", it.optString("status")).put("sla_pct", it.getDouble("sla_pct"))
                    .put("sla_threshold", it.optDouble("sla_threshold", 99.5))
                    .put("sla_met", it.getDouble("sla_pct") >= it.optDouble("sla_threshold", 99.5))
            }))
            .put("recent_downtime", JSONArray(downs.map { (t, cam) ->
                JSONObject().put("time", iso(t)).put("latency_ms", JSONObject.NULL)
                    .put("name", cam.optString("name")).put("location", cam.optString("location"))
            })))
    }

    route("GET", "/api/charts/") { c, _ ->
        val span = PERIOD_SEC[c.param("period")] ?: return@route error(400, "Unknown period", "period")
        val end = Instant.now().epochSecond
        val start = end - span
        val width = span / BUCKETS
        val down = IntArray(BUCKETS)
        val latency = Array(BUCKETS) { mutableListOf<Double>() }
        for (cam in visibleCameras(c.user!!).filter { it.optBoolean("is_active", true) }) {
            for ((t, ms) in samples(cam)) {
                if (t < start || t > end) continue
                val i = ((t - start) / width).toInt().coerceAtMost(BUCKETS - 1)
                if (ms == null) down[i]++ else latency[i] += ms
            }
        }
        ok(JSONObject()
            .put("labels", JSONArray((0 until BUCKETS).map { iso(start + it * width) }))
            .put("downtime", JSONArray(down.toList()))
            .put("latency", JSONArray(latency.map { if (it.isEmpty()) JSONObject.NULL else it.average() })))
    }

    // A probe run measures every active camera once: its current status and latency join the history.
    route("POST", "/api/v1/test/probes/") { c, _ ->
        val t = Instant.now().epochSecond
        val cams = visibleCameras(c.user!!).filter { it.optBoolean("is_active", true) }
        for (cam in cams) {
            val ms: Any = if (cam.optString("status") == "up") cam.optDouble("latency_ms", 0.0) else JSONObject.NULL
            cam.getJSONArray("samples").put(JSONArray().put(t).put(ms))
        }
        ok(JSONObject().put("probed", cams.size))
    }

    route("POST", "/api/v1/test/sla/") { c, _ ->
        visibleCameras(c.user!!).forEach { recalcSla(it) }
        ok()
    }
}
