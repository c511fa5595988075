// Reports part of the stand-in server (see StubServer.kt): the report meta (the account's trackers
// and seed.json's "report_templates"), a report run computed from the seed "tracks" for the asked
// trackers and period (distance, time moving, stops, speed), a tracker's trace as CSV, and reverse
// geocoding from the seed "places" (the nearest one within a kilometre), no outside service.
package com.dralelio.smartvision.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** A stop is a run of standing points that lasts at least this long, in seconds. */
private const val STOP_MIN_SEC = 300.0

private fun km(a: JSONObject, b: JSONObject): Double {
    fun rad(d: Double) = Math.toRadians(d)
    val h = sin(rad(b.getDouble("lat") - a.getDouble("lat")) / 2).pow(2) +
        cos(rad(a.getDouble("lat"))) * cos(rad(b.getDouble("lat"))) * sin(rad(b.getDouble("lon") - a.getDouble("lon")) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

private fun place(p: JSONObject) = JSONObject().put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon"))

private fun col(key: String, title: String, fmt: String, agg: String? = null) =
    JSONObject().put("key", key).put("title", title).put("fmt", fmt).apply { if (agg != null) put("agg", agg) }

/** The trackers the signed-in user sees: the account's own, or all for a superuser. */
private fun StubServer.trackersOf(c: Call): List<JSONObject> = rows("trackers").filter {
    c.user!!.optBoolean("is_superuser") || it.optLong("account_id") == c.user.optLong("account_id", -1)
}

/** A tracker's points in [from, to], oldest first. */
private fun StubServer.points(id: Long, from: Double, to: Double): List<JSONObject> = rows("tracks")
    .filter { it.optLong("tracker_id") == id }
    .filter { it.getDouble("ts") in from..to }
    .sortedBy { it.getDouble("ts") }

/** Runs of standing points lasting [STOP_MIN_SEC] or more: start, duration and place. */
private fun stops(pts: List<JSONObject>): List<JSONObject> {
    val out = mutableListOf<JSONObject>()
    var i = 0
    while (i < pts.size) {
        if (pts[i].optDouble("speed_kmh") > 0) { i++; continue }
        var j = i
        while (j + 1 < pts.size && pts[j + 1].optDouble("speed_kmh") <= 0) j++
        // The stop lasts until the next moving point, or until its own last point at the end.
        val end = pts.getOrNull(j + 1) ?: pts[j]
        val dur = end.getDouble("ts") - pts[i].getDouble("ts")
        if (dur >= STOP_MIN_SEC) out += JSONObject().put("t0", pts[i].getDouble("ts")).put("dur", dur).put("place", place(pts[i]))
        i = j + 1
    }
    return out
}

private fun StubServer.component(key: String, trackers: List<JSONObject>, from: Double, to: Double): JSONObject? {
    val data = trackers.map { it to points(it.getLong("id"), from, to) }
    fun group(t: JSONObject, rows: List<JSONObject>, empty: String) = JSONObject()
        .put("title", t.optString("name").ifBlank { t.optString("phone") }).put("sub", t.optString("plate"))
        .put("id", t.getLong("id")).put("rows", JSONArray(rows)).apply { if (rows.isEmpty()) put("empty", empty) }
    fun table(title: String, cols: List<JSONObject>, opts: JSONObject, groups: List<JSONObject>) = JSONObject()
        .put("kind", "table").put("key", key).put("title", title).put("columns", JSONArray(cols))
        .put("opts", opts).put("groups", JSONArray(groups))
    return when (key) {
        "summary" -> table("Сводка", listOf(
            col("km", "Пробег, км", "km", "sum"), col("moving", "В движении", "dur", "sum"),
            col("stops", "Стоянок", "int", "sum"), col("vmax", "Макс. скорость, км/ч", "kmh", "max"),
            col("last", "Последнее место", "place"),
        ), JSONObject().put("totals", true), data.map { (t, pts) ->
            val rows = if (pts.isEmpty()) emptyList() else listOf(JSONObject()
                .put("km", pts.zipWithNext().sumOf { (a, b) -> km(a, b) })
                .put("moving", pts.zipWithNext().filter { it.first.optDouble("speed_kmh") > 0 }
                    .sumOf { (a, b) -> b.getDouble("ts") - a.getDouble("ts") })
                .put("stops", stops(pts).size).put("vmax", pts.maxOf { it.optDouble("speed_kmh") })
                .put("last", place(pts.last())))
            group(t, rows, "Нет данных за период")
        })
        "stops" -> table("Стоянки", listOf(col("t0", "Начало", "dt"), col("dur", "Длительность", "dur", "sum"), col("place", "Место", "place")),
            JSONObject().put("numbering", true).put("totals", true),
            data.map { (t, pts) -> group(t, stops(pts), "Стоянок нет") })
        "trace" -> table("Трек", listOf(col("t0", "День", "dt"), col("points", "Точек", "int", "sum"), col("km", "Пробег, км", "km", "sum")),
            JSONObject().put("totals", true),
            data.map { (t, pts) ->
                val days = pts.groupBy { Instant.ofEpochSecond(it.getLong("ts")).atZone(ZoneId.systemDefault()).toLocalDate() }
                group(t, days.values.map { d ->
                    JSONObject().put("t0", d.first().getDouble("ts")).put("points", d.size).put("km", d.zipWithNext().sumOf { (a, b) -> km(a, b) })
                }, "Нет точек за период")
            })
        "speed" -> JSONObject().put("kind", "chart").put("key", key).put("title", "Скорость").put("unit", "км/ч")
            .put("datasets", JSONArray(data.map { (t, pts) ->
                // A pause longer than an hour breaks the line.
                val series = JSONArray()
                pts.forEachIndexed { i, p ->
                    if (i > 0 && p.getDouble("ts") - pts[i - 1].getDouble("ts") > 3600) series.put(JSONArray().put(p.getDouble("ts") - 1).put(JSONObject.NULL))
                    series.put(JSONArray().put(p.getDouble("ts")).put(p.optDouble("speed_kmh")))
                }
                JSONObject().put("label", t.optString("name")).put("data", series)
            })).put("empty", "Нет точек за период")
        else -> null
    }
}

internal fun StubServer.reportsRoutes() {
    // Seed points carry a day back from today and a local time; their moment is fixed at start.
    rows("tracks").forEach {
        it.put("ts", LocalDate.now().minusDays(it.optLong("day")).atTime(LocalTime.parse(it.getString("time")))
            .atZone(ZoneId.systemDefault()).toEpochSecond())
    }
    route("GET", "/api/reports/meta/") { c, _ ->
        val cfg = db.getJSONObject("reports")
        ok(JSONObject()
            .put("trackers", JSONArray(trackersOf(c).map {
                JSONObject().put("id", it.getLong("id")).put("label", it.optString("name")).put("plate", it.optString("plate"))
                    .put("protocol", it.optString("protocol"))
            }))
            .put("templates", table("report_templates"))
            .put("retention_days", cfg.optInt("retention_days")).put("max_points", cfg.optInt("max_points")))
    }
    route("POST", "/api/reports/run/") { c, _ ->
        val started = System.currentTimeMillis()
        val mine = trackersOf(c).associateBy { it.getLong("id") }
        val ids = c.param("trackers").orEmpty().split(',').filter { it.isNotBlank() }.map { it.trim().toLong() }
        if (ids.isEmpty()) return@route error(400, "Не выбраны приборы", "no_trackers")
        val trackers = ids.map { mine[it] ?: return@route error(400, "Прибор $it недоступен", "tracker") }
        val from = c.param("from")?.toDoubleOrNull()
        val to = c.param("to")?.toDoubleOrNull()
        if (from == null || to == null || to <= from) return@route error(400, "Неверный период", "period")
        val spec = runCatching { JSONObject(c.param("spec").orEmpty()) }.getOrNull()
            ?: return@route error(400, "Неверный шаблон", "spec")
        val keys = spec.optJSONArray("components") ?: JSONArray()
        val comps = (0 until keys.length()).mapNotNull { component(keys.optString(it), trackers, from, to) }
        ok(JSONObject().put("components", JSONArray(comps))
            .put("meta", JSONObject().put("points", trackers.sumOf { points(it.getLong("id"), from, to).size })
                .put("ms", System.currentTimeMillis() - started).put("trackers", trackers.size))
            .put("notes", JSONArray())
            .put("period", JSONObject().put("from", from).put("to", to)))
    }
    route("GET", "/api/reports/trace.csv") { c, _ ->
        val id = c.param("tracker")?.toLongOrNull()
        if (id == null || trackersOf(c).none { it.getLong("id") == id }) return@route notFound()
        val from = c.param("from")?.toDoubleOrNull() ?: 0.0
        val to = c.param("to")?.toDoubleOrNull() ?: Double.MAX_VALUE
        // tz is the app's offset with the sign of JS getTimezoneOffset: local = UTC - tz minutes.
        val zone = ZoneOffset.ofTotalSeconds(-(c.param("tz")?.toIntOrNull() ?: 0) * 60)
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
        val lines = listOf("time;lat;lon;speed_kmh") + points(id, from, to).map {
            listOf(fmt.format(Instant.ofEpochSecond(it.getLong("ts"))), it.get("lat"), it.get("lon"), it.get("speed_kmh")).joinToString(";")
        }
        Reply(json = null, bytes = lines.joinToString("\r\n").toByteArray(), contentType = "text/csv; charset=utf-8")
    }
    route("GET", "/api/geo/reverse/") { c, _ ->
        val on = db.getJSONObject("bootstrap").optJSONObject("buildings")?.optBoolean("geocoder_on", true) ?: true
        if (!on) return@route ok(JSONObject().put("item", JSONObject.NULL).put("off", true))
        val at = JSONObject().put("lat", c.param("lat")?.toDoubleOrNull() ?: 0.0).put("lon", c.param("lon")?.toDoubleOrNull() ?: 0.0)
        val near = rows("places").map { it to km(at, it) }.filter { it.second <= 1.0 }.minByOrNull { it.second }?.first
        ok(JSONObject().put("item", near?.let { JSONObject().put("label", it.getString("name")).put("lat", it.getDouble("lat")).put("lon", it.getDouble("lon")).put("precision", "place") } ?: JSONObject.NULL)
            .put("off", false))
    }
}
