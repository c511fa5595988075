// Stand-in endpoints of the retranslators area (part of the stand-in server, see StubServer.kt): the
// account's channels to a second system ("retranslators"), the trackers each forwards with their
// numbers at the receiver ("retrans_objects"), forwarding (backfill) jobs ("retrans_jobs") and the
// exchange log ("retrans_events"). Nothing is sent anywhere: a channel's state, counters and backlog
// are what the seed and the app's own requests left.
package com.dralelio.smartvision.stubs

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.retransRoutes() {
    val stateTitles = mapOf("online" to "На связи", "connecting" to "Подключение", "error" to "Ошибка", "paused" to "Выключен")
    val eventTitles = mapOf("sent" to "Отправлено", "rewind" to "С текущего момента")
    val jobTitles = mapOf("queued" to "В очереди", "cancelled" to "Отменено")
    val dicts = db.getJSONObject("bootstrap").getJSONObject("retrans")
    val protocols = dicts.getJSONArray("protocols").let { a -> (0 until a.length()).associate { a.getJSONArray(it).let { p -> p.getString(0) to p.getString(1) } } }

    fun accountOf(c: Call) = c.user!!.optLong("account_id")
    fun channels(c: Call) = rows("retranslators").filter { it.optLong("account_id") == accountOf(c) }
    fun channel(c: Call, id: String) = channels(c).firstOrNull { it.getLong("id") == id.toLong() }
    fun trackers(account: Long) = rows("trackers").filter { it.optLong("account_id") == account }

    /** The channel's objects; with all trackers, every tracker of the account gets its row. */
    fun objectsOf(r: JSONObject): List<JSONObject> {
        val id = r.getLong("id")
        val mine = trackers(r.getLong("account_id")).map { it.getLong("id") }
        if (r.optBoolean("all_trackers", true)) {
            val have = rows("retrans_objects").filter { it.optLong("retrans_id") == id }.map { it.optLong("tracker_id") }
            (mine - have.toSet()).forEach { insert("retrans_objects", JSONObject().put("retrans_id", id).put("tracker_id", it).put("is_enabled", true)) }
        }
        return rows("retrans_objects").filter { it.optLong("retrans_id") == id && it.optLong("tracker_id") in mine }
    }

    fun out(r: JSONObject): JSONObject {
        val state = if (r.optBoolean("is_active")) r.optString("state", "connecting") else "paused"
        val protocol = r.optString("protocol")
        return JSONObject(r.toString()).put("state", state).put("state_title", stateTitles[state] ?: state)
            .put("protocol_title", protocols[protocol] ?: protocol)
            .put("auth_kind", dicts.optJSONObject("auth_kinds")?.optString(protocol).orEmpty())
            .put("has_password", r.optString("password").isNotEmpty())
            .put("objects", objectsOf(r).count { it.optBoolean("is_enabled", true) })
            .put("account", account(r.optLong("account_id"))?.optString("name").orEmpty())
            .apply { remove("password") }
    }

    fun event(r: JSONObject, kind: String, detail: String) = insert("retrans_events", JSONObject()
        .put("retrans_id", r.getLong("id")).put("ts", System.currentTimeMillis() / 1000.0).put("kind", kind)
        .put("detail", detail).put("count", 1))

    /** Writes the editor's form into [r]; answers the refusal, or null when the form is valid. */
    fun save(c: Call, r: JSONObject): Reply? {
        val name = c.param("name").orEmpty().trim()
        val host = c.param("host").orEmpty().trim()
        val port = c.param("port")?.toIntOrNull()
        val protocol = c.param("protocol").orEmpty()
        when {
            name.isEmpty() -> return error(400, "Укажите название", "invalid")
            host.isEmpty() -> return error(400, "Укажите адрес приёмника", "invalid")
            port == null || port !in 1..65535 -> return error(400, "Порт: число от 1 до 65535", "invalid")
            protocol !in protocols -> return error(400, "Неизвестный протокол", "invalid")
        }
        r.put("name", name).put("host", host).put("port", port).put("protocol", protocol)
            .put("dispatcher_id", c.param("dispatcher_id")?.toLongOrNull() ?: 0)
            .put("reauth_min", c.param("reauth_min")?.toIntOrNull() ?: 0)
            .put("ips_version", c.param("ips_version") ?: "1.1").put("note", c.param("note").orEmpty())
            .put("all_trackers", c.flag("all_trackers"))
        c.param("password")?.let { r.put("password", it) }
        if (c.flag("password_clear")) r.put("password", "")
        if (!r.has("id")) insert("retranslators", r)
        // The chosen trackers make the composition; the rows of the others go, numbers and all.
        c.param("tracker_ids")?.let { JSONArray(it) }?.let { ids ->
            val chosen = (0 until ids.length()).map { ids.getLong(it) }.toSet()
            val id = r.getLong("id")
            val have = rows("retrans_objects").filter { it.optLong("retrans_id") == id }
            have.filter { it.optLong("tracker_id") !in chosen }.forEach { delete("retrans_objects", it.getLong("id")) }
            (chosen - have.map { it.optLong("tracker_id") }.toSet()).filter { t -> trackers(accountOf(c)).any { it.getLong("id") == t } }
                .forEach { insert("retrans_objects", JSONObject().put("retrans_id", id).put("tracker_id", it).put("is_enabled", true)) }
        }
        return null
    }

    route("GET", "/api/retranslators/") { c, _ ->
        val all = channels(c).map(::out)
        val shown = when (c.param("filter")) {
            "on" -> all.filter { it.optBoolean("is_active") }
            "off" -> all.filter { !it.optBoolean("is_active") }
            "problem" -> all.filter { it.optString("state") == "error" }
            else -> all
        }
        ok(JSONObject().put("rows", JSONArray(shown)))
    }
    route("POST", "/api/retranslators/create/") { c, _ ->
        val r = JSONObject().put("account_id", accountOf(c)).put("is_active", true).put("state", "connecting")
            .put("sent_total", 0).put("failed_total", 0).put("queued", 0)
        save(c, r) ?: ok(JSONObject().put("row", out(r)))
    }
    route("POST", "/api/retranslators/(\\d+)/update/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        save(c, r) ?: ok(JSONObject().put("row", out(r)))
    }
    route("POST", "/api/retranslators/(\\d+)/toggle/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        r.put("is_active", c.flag("is_active"))
        ok()
    }
    route("POST", "/api/retranslators/(\\d+)/rewind/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        // What waited for the receiver is dropped, and the log says how much.
        val skipped = r.optLong("queued")
        r.put("queued", 0)
        event(r, "rewind", "пропущено записей: $skipped")
        ok(JSONObject().put("skipped", skipped))
    }
    route("POST", "/api/retranslators/(\\d+)/delete/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        val id = r.getLong("id")
        delete("retranslators", id)
        for (t in listOf("retrans_objects", "retrans_jobs", "retrans_events")) {
            rows(t).filter { it.optLong("retrans_id") == id }.forEach { delete(t, it.getLong("id")) }
        }
        ok()
    }
    route("GET", "/api/retranslators/(\\d+)/objects/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        val objects = objectsOf(r).map { o ->
            val t = row("trackers", o.optLong("tracker_id")) ?: JSONObject()
            JSONObject(o.toString()).put("name", t.optString("name")).put("phone", t.optString("phone"))
                .put("plate", t.optString("plate")).put("oid", o.optLong("oid"))
                .put("ident_effective", o.optString("ident").ifEmpty { t.optString("phone") })
        }
        ok(JSONObject().put("all_trackers", r.optBoolean("all_trackers", true)).put("objects", JSONArray(objects)))
    }
    route("POST", "/api/retranslators/(\\d+)/objects/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        val mine = objectsOf(r).associateBy { it.getLong("id") }
        val sent = JSONArray(c.param("objects") ?: "[]")
        var changed = 0
        for (i in 0 until sent.length()) {
            val s = sent.getJSONObject(i)
            val o = mine[s.optLong("id")] ?: continue
            val before = o.toString()
            o.put("oid", s.optLong("oid")).put("ident", s.optString("ident")).put("is_enabled", s.optBoolean("is_enabled", true))
            if (JSONObject(before).let { it.optLong("oid") != o.optLong("oid") || it.optString("ident") != o.optString("ident") || it.optBoolean("is_enabled", true) != o.optBoolean("is_enabled") }) changed++
        }
        ok(JSONObject().put("changed", changed))
    }
    route("GET", "/api/retranslators/(\\d+)/events/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        val events = rows("retrans_events").filter { it.optLong("retrans_id") == r.getLong("id") }
            .sortedByDescending { it.optDouble("ts") }.take(c.param("limit")?.toIntOrNull() ?: 60)
            .map { JSONObject(it.toString()).put("kind_title", eventTitles[it.optString("kind")] ?: it.optString("kind")) }
        ok(JSONObject().put("events", JSONArray(events)))
    }

    fun jobOut(j: JSONObject) = JSONObject(j.toString()).put("status_title", jobTitles[j.optString("status")] ?: j.optString("status"))
        .put("active", j.optString("status") == "queued")

    route("GET", "/api/retranslators/(\\d+)/jobs/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        val jobs = rows("retrans_jobs").filter { it.optLong("retrans_id") == r.getLong("id") }.sortedByDescending { it.getLong("id") }
        ok(JSONObject().put("jobs", JSONArray(jobs.map(::jobOut))))
    }
    route("POST", "/api/retranslators/(\\d+)/job/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        val f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val start = runCatching { LocalDateTime.parse(c.param("start"), f) }.getOrNull()
        val end = c.param("end")?.let { runCatching { LocalDateTime.parse(it, f) }.getOrNull() } ?: LocalDateTime.now(ZoneOffset.UTC)
        val maxDays = dicts.optLong("max_job_days", 31)
        when {
            start == null -> return@route error(400, "Укажите начало периода", "invalid")
            !end.isAfter(start) -> return@route error(400, "Конец периода раньше начала", "invalid")
            Duration.between(start, end) > Duration.ofDays(maxDays) -> return@route error(400, "Не больше $maxDays суток за раз", "too_long")
        }
        val j = insert("retrans_jobs", JSONObject().put("retrans_id", r.getLong("id")).put("created", nowIso())
            // The app sends UTC wall times and reads ISO times with an offset, as nowIso() writes them.
            .put("start", start!!.atOffset(ZoneOffset.UTC).toString()).put("end", end.atOffset(ZoneOffset.UTC).toString()).put("status", "queued")
            .put("progress", 0).put("sent", 0).put("total", 0).put("error", ""))
        ok(JSONObject().put("job", jobOut(j)))
    }
    route("POST", "/api/retranslators/(\\d+)/job/(\\d+)/cancel/") { c, g ->
        val r = channel(c, g[0]) ?: return@route notFound()
        val j = row("retrans_jobs", g[1].toLong())?.takeIf { it.optLong("retrans_id") == r.getLong("id") } ?: return@route notFound()
        if (j.optString("status") != "queued") return@route error(400, "Задание уже завершено", "finished")
        j.put("status", "cancelled")
        ok()
    }
}
