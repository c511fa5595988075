/*
 * Wraps the reports and reverse-geocoding endpoints on ApiClient and turns their JSON replies into
 * ReportsMeta and ReportResult models. Each call sends its request through ApiClient, then passes
 * the returned object to a parser. The parsers drop entries that lack required fields or have an
 * unknown kind instead of failing. Period bounds go out as seconds with three decimals.
 */
package com.dralelio.smartvision.data.api

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.reports.RChart
import com.dralelio.smartvision.ui.reports.RCol
import com.dralelio.smartvision.ui.reports.RGroup
import com.dralelio.smartvision.ui.reports.RSeries
import com.dralelio.smartvision.ui.reports.RTable
import com.dralelio.smartvision.ui.reports.RTemplate
import com.dralelio.smartvision.ui.reports.RTracker
import com.dralelio.smartvision.ui.reports.ReportResult
import com.dralelio.smartvision.ui.reports.ReportsMeta
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Таймаут запросов отчётов, в секундах. */
const val REPORT_TIMEOUT_SEC = 125L

/** Преобразует значение JSON в обычные Map/List/скаляры (JSONObject.NULL → null). */
fun plainJson(v: Any?): Any? = when (v) {
    // JSONObject.NULL is mapped to Kotlin null, so {"a":null} becomes mapOf("a" to null).
    null, JSONObject.NULL -> null
    is JSONObject -> v.keys().asSequence().associateWith { plainJson(v.opt(it)) }
    is JSONArray -> (0 until v.length()).map { plainJson(v.opt(it)) }
    else -> v
}

/**
 * Every key is kept, and nested objects and arrays become plain maps and lists.
 */
private fun rowOf(o: JSONObject): Map<String, Any?> =
    o.keys().asSequence().associateWith { plainJson(o.opt(it)) }

/**
 * Locale.US forces a dot separator, so 12.5 is sent as "12.500" whatever the device locale.
 */
private fun sec(v: Double) = String.format(Locale.US, "%.3f", v)

fun parseReportsMeta(o: JSONObject): ReportsMeta {
    // A tracker without an id is dropped, and a blank label falls back to "#id", so id 7 shows as
    // "#7".
    val trackers = objects(o.arr("trackers")).mapNotNull { j ->
        val id = j.lng("id") ?: return@mapNotNull null
        val label = j.str("label")
        RTracker(id, label.ifBlank { "#$id" }, j.str("plate"), j.str("protocol"))
    }
    // Any non-null JSON id is accepted as its string form, so a numeric 5 becomes "5". A missing
    // spec becomes "{}".
    val tpls = objects(o.arr("templates")).mapNotNull { t ->
        val id = (if (t.hasNonNull("id")) t.opt("id")?.toString() else null)
            ?: return@mapNotNull null
        RTemplate(
            id = id,
            name = t.str("name").ifBlank { tr("Шаблон") },
            description = t.str("description"),
            builtin = t.bool("builtin"),
            spec = t.obj("spec")?.toString() ?: "{}",
        )
    }
    // When the fields are absent, retention defaults to 30 days and maxPoints to 0.
    return ReportsMeta(
        trackers = trackers,
        templates = tpls,
        retentionDays = o.int("retention_days") ?: 30,
        maxPoints = o.int("max_points") ?: 0,
    )
}

fun parseReportResult(o: JSONObject): ReportResult {
    // Only the "table" and "chart" kinds become components. Other kinds are skipped, and the rest
    // keep their order.
    val components = objects(o.arr("components")).mapNotNull { c ->
        when (c.str("kind")) {
            "table" -> RTable(
                key = c.str("key"),
                title = c.str("title"),
                desc = c.str("desc"),
                columns = objects(c.arr("columns")).map { col ->
                    RCol(col.str("key"), col.str("title"), col.str("fmt", "text"), col.strOrNull("agg"))
                },
                opts = c.obj("opts")?.let(::rowOf) ?: emptyMap(),
                groups = objects(c.arr("groups")).map { g ->
                    RGroup(
                        title = g.str("title"),
                        sub = g.str("sub"),
                        id = g.lng("id"),
                        rows = objects(g.arr("rows")).map(::rowOf),
                        empty = g.strOrNull("empty"),
                        note = g.strOrNull("note"),
                    )
                },
            )
            "chart" -> RChart(
                key = c.str("key"),
                title = c.str("title"),
                unit = c.str("unit"),
                datasets = objects(c.arr("datasets")).map(::parseSeries),
                empty = c.strOrNull("empty"),
            )
            else -> null
        }
    }
    // A missing meta or period object gives zero counts and a 0.0 to 0.0 period.
    val meta = o.obj("meta")
    val period = o.obj("period")
    return ReportResult(
        components = components,
        points = meta?.int("points") ?: 0,
        ms = meta?.int("ms") ?: 0,
        trackers = meta?.int("trackers") ?: 0,
        notes = o.arr("notes").strings().filter { it.isNotBlank() },
        from = period?.dbl("from") ?: 0.0,
        to = period?.dbl("to") ?: 0.0,
    )
}

/**
 * [10, 3] becomes (10.0, 3.0), while [10] or [10, null] becomes (10.0, null). ["x", 3] and
 * non-array entries are skipped.
 */
private fun parseSeries(d: JSONObject): RSeries {
    val arr = d.arr("data")
    val data = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
        val pt = arr?.optJSONArray(i) ?: return@mapNotNull null
        val t = pt.opt(0) as? Number ?: return@mapNotNull null
        val v = if (pt.length() >= 2 && !pt.isNull(1)) (pt.opt(1) as? Number)?.toDouble() else null
        t.toDouble() to v
    }
    return RSeries(label = d.str("label"), points = data)
}

suspend fun ApiClient.reportsMeta(): ReportsMeta =
    parseReportsMeta(get("/api/reports/meta/"))

/**
 * Tracker ids are joined with commas, so [3, 8] is sent as "3,8". The request uses postCancellable
 * with the longer report timeout.
 */
suspend fun ApiClient.reportRun(
    spec: String, trackerIds: List<Long>, fromSec: Double, toSec: Double,
): ReportResult = parseReportResult(postCancellable("/api/reports/run/", mapOf(
    "spec" to spec,
    "trackers" to trackerIds.joinToString(","),
    "from" to sec(fromSec),
    "to" to sec(toSec),
), REPORT_TIMEOUT_SEC))

/**
 * The CSV comes back as raw bytes. tzMinutes is sent unchanged as the "tz" parameter.
 */
suspend fun ApiClient.traceCsv(trackerId: Long, fromSec: Double, toSec: Double, tzMinutes: Int): ByteArray =
    getBytes("/api/reports/trace.csv", mapOf(
        "tracker" to trackerId.toString(),
        "from" to sec(fromSec),
        "to" to sec(toSec),
        "tz" to tzMinutes.toString(),
    ), timeoutSec = REPORT_TIMEOUT_SEC)

/** Обратный геокод точки: подпись места и флаг «off» из ответа. */
suspend fun ApiClient.reverseLabel(lat: Double, lon: Double): Pair<String?, Boolean> {
    val o = get("/api/geo/reverse/", mapOf("lat" to lat.toString(), "lon" to lon.toString()))
    // The label is null when the reply has no "item" object. The flag comes from the top-level
    // "off" field.
    return o.obj("item")?.let { GeoItem.from(it) }?.label to o.bool("off")
}
