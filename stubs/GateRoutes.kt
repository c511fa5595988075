// Stand-in for the server's smart gate endpoints (part of the stand-in server, see StubServer.kt):
// posts, their cameras, relays, passages and passes live in seed.json's "gates", "gate_cams",
// "gate_relays", "gate_events" and "gate_passes" (titles in "gate_titles", "gate_modes",
// "gate_relay_kinds"). No relay, barrier or plate camera stands behind it: an opening only writes
// the passage a real relay would, and a camera frame or passage photo is a plain one-colour picture.
package com.dralelio.smartvision.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** One colour per picture, so frames of different cameras tell apart. */
private val COLOURS = listOf(0x2E7D32, 0x1565C0, 0xC62828, 0x6A1B9A, 0xEF6C00)

private fun plainPng(colour: Int): ByteArray {
    val img = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = java.awt.Color(colour); fillRect(0, 0, 64, 36); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private val TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneOffset.UTC)

internal fun StubServer.gateRoutes() {
    val titles = db.getJSONObject("gate_titles")
    fun title(group: String, key: String) = titles.getJSONObject(group).optString(key, key)
    fun tone(decision: String) = when (decision) {
        "opened", "manual" -> "ok"
        "denied", "black", "error" -> "no"
        else -> "dim"
    }
    fun gates(c: Call) = rows("gates").filter { it.optLong("account_id") == c.user!!.optLong("account_id", -1) }
    fun gate(c: Call, id: String) = gates(c).firstOrNull { it.getLong("id") == id.toLong() }
    fun of(table: String, gateId: Long) = rows(table).filter { it.optLong("gate_id") == gateId }
    // Passages of a post, newest first.
    fun events(gateId: Long) = of("gate_events", gateId).sortedByDescending { it.getLong("id") }
    fun today() = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond()

    fun eventJson(e: JSONObject): JSONObject {
        val g = row("gates", e.getLong("gate_id"))!!
        val id = e.getLong("id")
        val photo = e.optBoolean("photo")
        return JSONObject().put("id", id).put("ts", e.getLong("ts"))
            .put("time_str", TIME.format(Instant.ofEpochSecond(e.getLong("ts"))))
            .put("checkpoint", g.getString("name")).put("checkpoint_id", g.getLong("id"))
            .put("plate", e.optString("plate")).put("plate_raw", e.optString("plate_raw")).put("fixed", e.optInt("fixed"))
            .put("direction", e.optString("direction")).put("direction_title", title("direction", e.optString("direction")))
            .put("decision", e.getString("decision")).put("decision_title", title("decision", e.getString("decision")))
            .put("tone", tone(e.getString("decision"))).put("source", e.optString("source"))
            .put("confidence", e.opt("confidence") ?: JSONObject.NULL).put("reason", e.optString("reason"))
            .put("actor", e.optString("actor")).put("relay_ok", e.opt("relay_ok") ?: JSONObject.NULL)
            .put("relay_error", e.optString("relay_error"))
            .put("photo", if (photo) "/media/gate/$id.png" else "").put("photo_plate", if (photo) "/media/gate/${id}_plate.png" else "")
    }

    fun relayJson(r: JSONObject): JSONObject {
        val kind = r.getString("kind")
        val target = when (kind) {
            "http" -> r.optString("url")
            "dryrun" -> ""
            else -> "${r.optString("host")}:${r.optInt("port")}/${r.optInt("channel")}"
        }
        val kindTitle = rows("gate_relay_kinds").firstOrNull { it.getString("value") == kind }?.getString("title") ?: kind
        return JSONObject().put("id", r.getLong("id")).put("name", r.optString("name")).put("kind", kind)
            .put("kind_title", kindTitle).put("host", r.optString("host")).put("port", r.optInt("port", 80))
            .put("channel", r.optInt("channel", 1)).put("unit", r.optInt("unit", 1)).put("url", r.optString("url"))
            .put("close_url", r.optString("close_url")).put("method", r.optString("method", "GET"))
            .put("pulse_sec", r.optDouble("pulse_sec", 0.5)).put("is_active", r.optBoolean("is_active", true))
            .put("target", target).put("last_ok_at", r.optString("last_ok_at")).put("last_error", r.optString("last_error"))
            .put("has_password", r.optString("password").isNotEmpty())
    }

    fun camJson(gc: JSONObject): JSONObject {
        val cam = row("cameras", gc.getLong("camera_id"))
        val id = gc.getLong("id")
        val asked = gc.optInt("asked")
        val got = gc.optInt("got")
        // In this stub stream_url and mp4_url are always empty strings, so a post camera only
        // offers the one-colour frame from frame_url.
        return JSONObject().put("id", id).put("camera_id", gc.getLong("camera_id"))
            .put("name", cam?.optString("name").orEmpty()).put("location", cam?.optString("location").orEmpty())
            .put("direction", gc.optString("direction")).put("direction_title", title("direction", gc.optString("direction")))
            .put("relay_id", gc.opt("relay_id") ?: JSONObject.NULL).put("is_active", gc.optBoolean("is_active", true))
            .put("frame_url", "/api/gate/cameras/$id/frame/").put("stream_url", "").put("mp4_url", "")
            .put("diag", JSONObject().put("asked", asked).put("got", got)
                .put("delivery", if (asked > 0) got * 100.0 / asked else JSONObject.NULL)
                .put("avg_ms", gc.opt("avg_ms") ?: JSONObject.NULL).put("plates", gc.optInt("plates"))
                .put("rejected", gc.optInt("rejected")))
    }

    fun rowJson(g: JSONObject): JSONObject {
        val id = g.getLong("id")
        val relays = of("gate_relays", id)
        val active = relays.filter { it.optBoolean("is_active", true) }
        // The post's state: off, no relay to open with, a relay that failed last time, or fine.
        val state = when {
            !g.optBoolean("is_active", true) -> "off"
            active.isEmpty() -> "norelay"
            active.any { it.optString("last_error").isNotEmpty() } -> "broken"
            else -> "ok"
        }
        val evs = events(id)
        val todays = evs.filter { it.getLong("ts") >= today() }
        val mode = g.optString("mode", "observe")
        val modeTitle = rows("gate_modes").firstOrNull { it.getString("value") == mode }?.getString("title") ?: mode
        val dirs = of("gate_cams", id).map { it.optString("direction") }.toSet()
        val needDir = listOf("in", "out").firstOrNull { it !in dirs }.orEmpty()
        // In this stub mode_now and mode_now_title always repeat mode and mode_title, because the
        // stored schedule is kept but never applied.
        return JSONObject().put("id", id).put("name", g.getString("name")).put("address", g.optString("address"))
            .put("account", account(g.getLong("account_id"))?.optString("name").orEmpty()).put("account_id", g.getLong("account_id"))
            .put("mode", mode).put("mode_title", modeTitle).put("mode_now", mode).put("mode_now_title", modeTitle)
            .put("scheduled", mode == "auto" && (g.optJSONArray("schedule")?.length() ?: 0) > 0)
            .put("is_active", g.optBoolean("is_active", true)).put("free_exit", g.optBoolean("free_exit"))
            .put("cooldown", g.optInt("cooldown", 8)).put("min_confidence", g.optDouble("min_confidence", 0.55))
            .put("fuzzy_match", g.optBoolean("fuzzy_match")).put("notify_black", g.optBoolean("notify_black", true))
            .put("notify_unknown", g.optBoolean("notify_unknown")).put("schedule", g.optJSONArray("schedule") ?: JSONArray())
            .put("cameras", JSONArray(of("gate_cams", id).map(::camJson)))
            .put("need_dir", needDir).put("need_dir_title", if (needDir.isEmpty()) "" else title("direction", needDir))
            .put("relays", JSONArray(relays.map(::relayJson)))
            .put("relay_ok", active.none { it.optString("last_error").isNotEmpty() }).put("has_relay", active.isNotEmpty())
            .put("today", todays.size).put("denied", todays.count { tone(it.getString("decision")) == "no" })
            .put("state", state)
            .put("last", evs.firstOrNull()?.let { e ->
                val j = eventJson(e)
                JSONObject().put("plate", j.getString("plate")).put("tone", j.getString("tone"))
                    .put("title", j.getString("decision_title")).put("when", j.getString("time_str")).put("ts", j.getLong("ts"))
            } ?: JSONObject.NULL)
    }

    fun choices(table: String) = JSONArray(rows(table).map { JSONObject(it.toString()) })

    /** Journal rows of a post under the decision and plate filters the app sends. */
    fun journal(c: Call): List<JSONObject>? {
        val g = gate(c, c.param("checkpoint") ?: return null) ?: return null
        val decision = c.param("decision").orEmpty()
        val q = c.param("q").orEmpty()
        return events(g.getLong("id")).filter {
            (decision.isEmpty() || it.getString("decision") == decision) &&
                (q.isEmpty() || it.optString("plate").contains(q, ignoreCase = true))
        }
    }

    // ── posts ──

    route("GET", "/api/gate/checkpoints/") { c, _ ->
        val filter = c.param("filter") ?: "all"
        val list = gates(c).map(::rowJson).filter { filter == "all" || it.getString("state") == filter }
        ok(JSONObject().put("rows", JSONArray(list)))
    }
    route("POST", "/api/gate/checkpoints/create/") { c, _ ->
        val name = c.param("name")?.trim().orEmpty()
        if (name.isEmpty()) return@route error(400, "Name is required", "name")
        val g = insert("gates", JSONObject().put("account_id", c.user!!.getLong("account_id")).put("name", name)
            .put("address", c.param("address").orEmpty()).put("mode", c.param("mode") ?: "observe").put("is_active", true)
            .put("schedule", JSONArray()).put("hook_secret", java.util.UUID.randomUUID().toString().take(8)))
        ok(JSONObject().put("id", g.getLong("id")))
    }
    route("GET", "/api/gate/(\\d+)/card/") { c, g ->
        val gt = gate(c, g[0]) ?: return@route notFound()
        val id = gt.getLong("id")
        ok(JSONObject().put("row", rowJson(gt)).put("cameras", JSONArray(of("gate_cams", id).map(::camJson)))
            .put("relays", JSONArray(of("gate_relays", id).map(::relayJson)))
            .put("events", JSONArray(events(id).take(50).map(::eventJson)))
            .put("hook_url", "$url/api/gate/hook/${gt.optString("hook_secret")}/")
            .put("modes", choices("gate_modes")).put("relay_kinds", choices("gate_relay_kinds")))
    }
    route("POST", "/api/gate/(\\d+)/mode/") { c, g ->
        val gt = gate(c, g[0]) ?: return@route notFound()
        val mode = c.param("mode").orEmpty()
        if (rows("gate_modes").none { it.getString("value") == mode }) return@route error(400, "Unknown mode", "mode")
        gt.put("mode", mode)
        ok()
    }

    // ── the barrier ──

    route("POST", "/api/gate/(\\d+)/open/") { c, g ->
        val gt = gate(c, g[0]) ?: return@route notFound()
        if (!gt.optBoolean("is_active", true)) return@route error(400, "The post is switched off", "off")
        val relay = of("gate_relays", gt.getLong("id")).firstOrNull { it.optBoolean("is_active", true) }
            ?: return@route error(400, "The post has no relay to open with", "norelay")
        relay.put("last_ok_at", nowIso()).put("last_error", "")
        val e = insert("gate_events", JSONObject().put("gate_id", gt.getLong("id"))
            .put("ts", Instant.now().epochSecond).put("plate", "").put("direction", "in").put("decision", "manual")
            .put("source", "manual").put("actor", c.user!!.getString("username")).put("relay_ok", true))
        ok(JSONObject().put("event", eventJson(e)).put("pulse_sec", relay.optDouble("pulse_sec", 0.5)))
    }

    // ── passages ──

    route("GET", "/api/gate/live/") { c, _ ->
        val gt = gate(c, c.param("checkpoint") ?: "0") ?: return@route notFound()
        val since = c.param("since")?.toLongOrNull() ?: 0
        val fresh = events(gt.getLong("id")).filter { it.getLong("id") > since }
        ok(JSONObject().put("rows", JSONArray(fresh.map(::eventJson))).put("last_id", fresh.maxOfOrNull { it.getLong("id") } ?: since))
    }
    route("GET", "/api/gate/events/") { c, _ ->
        val all = journal(c) ?: return@route notFound()
        val limit = c.param("limit")?.toIntOrNull() ?: 200
        ok(JSONObject().put("rows", JSONArray(all.take(limit).map(::eventJson))).put("total", all.size))
    }
    route("GET", "/api/gate/events/export/") { c, _ ->
        val all = journal(c) ?: return@route notFound()
        val csv = StringBuilder("time;plate;decision;direction;source;actor\n")
        all.map(::eventJson).forEach {
            csv.append(listOf("time_str", "plate", "decision_title", "direction_title", "source", "actor").joinToString(";") { k -> it.optString(k) }).append('\n')
        }
        Reply(json = null, bytes = csv.toString().toByteArray(), contentType = "text/csv")
    }

    // ── pictures ──

    route("GET", "/api/gate/cameras/(\\d+)/frame/") { _, g ->
        val gc = row("gate_cams", g[0].toLong()) ?: return@route notFound()
        Reply(json = null, bytes = plainPng(COLOURS[(gc.getLong("camera_id") % COLOURS.size).toInt()]), contentType = "image/png")
    }
    route("GET", "/media/gate/(\\d+)(_plate)?\\.png") { _, g ->
        if (row("gate_events", g[0].toLong()) == null) return@route notFound()
        Reply(json = null, bytes = plainPng(if (g[1].isEmpty()) 0x455A64 else 0xECEFF1), contentType = "image/png")
    }

    // ── post settings ──

    // A row of another table that belongs to one of the caller's posts.
    fun owned(c: Call, table: String, id: String) =
        row(table, id.toLong())?.takeIf { gate(c, it.optLong("gate_id").toString()) != null }

    route("POST", "/api/gate/(\\d+)/update/") { c, g ->
        val gt = gate(c, g[0]) ?: return@route notFound()
        if (c.has("name") && c.param("name")!!.isBlank()) return@route error(400, "Name is required", "name")
        listOf("name", "address", "mode").forEach { k -> c.param(k)?.let { gt.put(k, it.trim()) } }
        listOf("free_exit", "fuzzy_match", "notify_black", "notify_unknown", "is_active")
            .forEach { k -> if (c.has(k)) gt.put(k, c.flag(k)) }
        c.param("open_cooldown_sec")?.toIntOrNull()?.let { gt.put("cooldown", it) }
        c.param("min_confidence")?.toDoubleOrNull()?.let { gt.put("min_confidence", it) }
        c.param("schedule")?.let { gt.put("schedule", JSONArray(it)) }
        ok()
    }
    route("POST", "/api/gate/(\\d+)/delete/") { c, g ->
        val gt = gate(c, g[0]) ?: return@route notFound()
        val id = gt.getLong("id")
        listOf("gate_cams", "gate_relays", "gate_events", "gate_passes").forEach { t ->
            of(t, id).forEach { delete(t, it.getLong("id")) }
        }
        delete("gates", id)
        ok()
    }
    route("POST", "/api/gate/(\\d+)/hook/rotate/") { c, g ->
        val gt = gate(c, g[0]) ?: return@route notFound()
        gt.put("hook_secret", java.util.UUID.randomUUID().toString().take(8))
        ok(JSONObject().put("url", "$url/api/gate/hook/${gt.getString("hook_secret")}/"))
    }

    // ── cameras of a post ──

    route("POST", "/api/gate/(\\d+)/cameras/") { c, g ->
        val gt = gate(c, g[0]) ?: return@route notFound()
        val camId = c.param("camera_id")?.toLongOrNull() ?: 0
        val cam = row("cameras", camId)?.takeIf { it.optLong("account_id") == gt.getLong("account_id") }
            ?: return@route error(400, "No such camera", "camera")
        if (rows("gate_cams").any { it.optLong("camera_id") == camId }) return@route error(400, "The camera is on a post already", "busy")
        insert("gate_cams", JSONObject().put("gate_id", gt.getLong("id")).put("camera_id", cam.getLong("id"))
            .put("direction", c.param("direction") ?: "in").put("relay_id", JSONObject.NULL).put("is_active", true))
        ok()
    }
    route("POST", "/api/gate/cameras/(\\d+)/update/") { c, g ->
        val gc = owned(c, "gate_cams", g[0]) ?: return@route notFound()
        c.param("direction")?.let { gc.put("direction", it) }
        c.param("relay_id")?.let { gc.put("relay_id", it.toLongOrNull() ?: JSONObject.NULL) }
        if (c.has("is_active")) gc.put("is_active", c.flag("is_active"))
        ok()
    }
    route("POST", "/api/gate/cameras/(\\d+)/delete/") { c, g ->
        val gc = owned(c, "gate_cams", g[0]) ?: return@route notFound()
        delete("gate_cams", gc.getLong("id"))
        ok()
    }

    // ── relays ──

    route("POST", "/api/gate/(\\d+)/relay/") { c, g ->
        val gt = gate(c, g[0]) ?: return@route notFound()
        if (c.param("name").isNullOrBlank()) return@route error(400, "Name is required", "name")
        val r = c.param("relay_id")?.toLongOrNull()?.let { owned(c, "gate_relays", it.toString()) ?: return@route notFound() }
            ?: insert("gate_relays", JSONObject().put("gate_id", gt.getLong("id")).put("password", "")
                .put("last_ok_at", "").put("last_error", ""))
        listOf("name", "kind", "host", "url", "close_url", "method").forEach { k -> c.param(k)?.let { r.put(k, it) } }
        listOf("port", "channel", "unit").forEach { k -> c.param(k)?.toIntOrNull()?.let { r.put(k, it) } }
        c.param("pulse_sec")?.toDoubleOrNull()?.let { r.put("pulse_sec", it) }
        r.put("is_active", c.flag("is_active"))
        c.param("password")?.let { r.put("password", it) }
        if (c.flag("password_clear")) r.put("password", "")
        ok()
    }
    route("POST", "/api/gate/relay/(\\d+)/test/") { c, g ->
        val r = owned(c, "gate_relays", g[0]) ?: return@route notFound()
        // No relay stands behind the stand-in: a test pulse succeeds and is written to the journal.
        r.put("last_ok_at", nowIso()).put("last_error", "")
        insert("gate_events", JSONObject().put("gate_id", r.getLong("gate_id")).put("ts", Instant.now().epochSecond)
            .put("plate", "").put("direction", "in").put("decision", "manual").put("source", "test")
            .put("actor", c.user!!.getString("username")).put("relay_ok", true))
        ok()
    }
    route("POST", "/api/gate/relay/(\\d+)/delete/") { c, g ->
        val r = owned(c, "gate_relays", g[0]) ?: return@route notFound()
        delete("gate_relays", r.getLong("id"))
        rows("gate_cams").filter { it.optLong("relay_id") == r.getLong("id") }.forEach { it.put("relay_id", JSONObject.NULL) }
        ok()
    }

    // ── passes ──

    fun canonical(plate: String) = plate.uppercase().filter { it.isLetterOrDigit() }
    fun passJson(p: JSONObject) = JSONObject(p.toString()).put("checkpoint", p.getLong("gate_id"))
        .put("canonical", canonical(p.optString("plate")))
        .put("kind_title", title("kind", p.optString("kind", "white")))
        .put("direction_title", title("direction", p.optString("direction", "any")))
    fun passForm(c: Call, p: JSONObject): Reply? {
        val plate = c.param("plate")?.trim().orEmpty()
        if (canonical(plate).isEmpty()) return error(400, "Plate is required", "plate")
        p.put("plate", plate.uppercase())
        listOf("kind", "direction", "owner_name", "phone", "note", "days", "time_from", "time_to", "valid_from", "valid_to")
            .forEach { k -> c.param(k)?.let { p.put(k, it) } }
        p.put("limit_passes", c.param("limit_passes")?.toIntOrNull() ?: 0).put("is_active", c.flag("is_active"))
        return null
    }

    route("GET", "/api/gate/passes/") { c, _ ->
        val gt = gate(c, c.param("checkpoint") ?: "0") ?: return@route notFound()
        ok(JSONObject().put("rows", JSONArray(of("gate_passes", gt.getLong("id")).map(::passJson))))
    }
    route("POST", "/api/gate/passes/create/") { c, _ ->
        val gt = gate(c, c.param("checkpoint") ?: "0") ?: return@route notFound()
        val p = JSONObject().put("gate_id", gt.getLong("id")).put("used_passes", 0)
        passForm(c, p)?.let { return@route it }
        insert("gate_passes", p)
        ok(JSONObject().put("id", p.getLong("id")))
    }
    route("POST", "/api/gate/passes/(\\d+)/update/") { c, g ->
        val p = owned(c, "gate_passes", g[0]) ?: return@route notFound()
        passForm(c, p) ?: ok()
    }
    route("POST", "/api/gate/passes/(\\d+)/delete/") { c, g ->
        val p = owned(c, "gate_passes", g[0]) ?: return@route notFound()
        delete("gate_passes", p.getLong("id"))
        ok()
    }
    // One plate a line, first field (before ';' or ','); a plate already on the post is skipped,
    // a field that is no plate is bad.
    route("POST", "/api/gate/passes/import/") { c, _ ->
        val gt = gate(c, c.param("checkpoint") ?: "0") ?: return@route notFound()
        val file = c.files["file"] ?: return@route error(400, "No file", "file")
        val id = gt.getLong("id")
        var added = 0; var skipped = 0; var bad = 0
        String(file.bytes, Charsets.UTF_8).lines().filter { it.isNotBlank() }.forEach { line ->
            val plate = canonical(line.split(';', ',').first())
            when {
                plate.length !in 5..10 || plate.none { it.isDigit() } -> bad++
                of("gate_passes", id).any { canonical(it.optString("plate")) == plate } -> skipped++
                else -> {
                    insert("gate_passes", JSONObject().put("gate_id", id).put("plate", plate)
                        .put("kind", c.param("kind") ?: "white").put("direction", "any").put("days", "1111111")
                        .put("limit_passes", 0).put("used_passes", 0).put("is_active", true))
                    added++
                }
            }
        }
        ok(JSONObject().put("added", added).put("skipped", skipped).put("bad", bad))
    }
    route("GET", "/api/gate/passes/export/") { c, _ ->
        val gt = gate(c, c.param("checkpoint") ?: "0") ?: return@route notFound()
        val csv = StringBuilder("plate;kind;owner;phone;direction;valid_to;note\n")
        of("gate_passes", gt.getLong("id")).map(::passJson).forEach {
            csv.append(listOf("plate", "kind_title", "owner_name", "phone", "direction_title", "valid_to", "note")
                .joinToString(";") { k -> it.optString(k) }).append('\n')
        }
        Reply(json = null, bytes = csv.toString().toByteArray(), contentType = "text/csv")
    }
}
