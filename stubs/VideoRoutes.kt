// Video and cameras part of the stand-in server (see StubServer.kt): the account's cameras (list,
// create, update, delete), PTZ commands, the vehicle recorders and their video sessions, answered
// from seed.json's "cameras", "trackers", "ptz_moves" and "video_sessions". No camera, recorder or
// video server stands behind it: a PTZ command is only recorded (direction and speed), and a
// stream address answers an HLS playlist that has no segments yet, so a player connects and waits.
package com.dralelio.smartvision.stubs

import org.json.JSONArray
import org.json.JSONObject

private val PTZ_DIRS = setOf("up", "down", "left", "right", "upleft", "upright", "downleft", "downright", "stop", "zoom_in", "zoom_out")

/** A live playlist with no segments: the stream is announced, no picture has come yet. */
private fun emptyPlaylist() = Reply(
    json = null, contentType = "application/vnd.apple.mpegurl",
    bytes = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n".toByteArray(),
)

/** Rows of [table] that belong to the signed-in user's account (all of them for a superuser). */
private fun StubServer.owned(table: String, c: Call): List<JSONObject> =
    rows(table).filter { c.user!!.optBoolean("is_superuser") || it.optLong("account_id") == c.user.optLong("account_id", -1) }

private fun StubServer.ownedRow(table: String, c: Call, id: String): JSONObject? =
    owned(table, c).firstOrNull { it.getLong("id") == id.toLong() }

private fun cameraJson(cam: JSONObject): JSONObject = JSONObject()
    .put("id", cam.getLong("id")).put("name", cam.optString("name")).put("location", cam.optString("location"))
    .put("account", cam.optString("account")).put("rtsp_url", cam.optString("rtsp_url"))
    .put("health_url", cam.optString("health_url")).put("sla_threshold", cam.optDouble("sla_threshold", 99.5))
    .put("is_active", cam.optBoolean("is_active", true)).put("ingest", cam.optString("ingest", "direct"))
    .put("stream_url", cam.optString("stream_url")).put("frame", cam.optString("frame"))

/** The camera form: name and RTSP address are required, SLA is a percentage. */
private fun cameraFormError(c: Call): Reply? = when {
    c.param("name").isNullOrBlank() -> error(400, "Name is required", "name")
    c.param("rtsp_url").isNullOrBlank() -> error(400, "RTSP address is required", "rtsp_url")
    c.param("sla_threshold")?.toDoubleOrNull()?.let { it > 0 && it <= 100 } != true -> error(400, "SLA must be above 0 and at most 100", "sla_threshold")
    else -> null
}

internal fun StubServer.videoRoutes() {
    route("GET", "/api/cameras/") { c, _ -> ok(JSONObject().put("cameras", JSONArray(owned("cameras", c).map(::cameraJson)))) }
    route("POST", "/api/cameras/create/") { c, _ ->
        cameraFormError(c)?.let { return@route it }
        val acc = account(c.user!!.optLong("account_id")) ?: return@route error(400, "No account", "account")
        val cam = insert("cameras", JSONObject()
            .put("account_id", acc.getLong("id")).put("account", acc.optString("name"))
            .put("name", c.param("name")!!.trim()).put("location", c.param("location").orEmpty())
            .put("rtsp_url", c.param("rtsp_url")!!.trim()).put("health_url", c.param("health_url").orEmpty())
            .put("sla_threshold", c.param("sla_threshold")!!.toDouble()).put("is_active", true)
            .put("ingest", "direct").put("stream_url", "").put("ptz", false)
            // No probe has run on a new camera yet: no status, full SLA.
            .put("status", "").put("samples", JSONArray()).put("sla_pct", 100.0))
        ok(JSONObject().put("id", cam.getLong("id")))
    }
    route("POST", "/api/cameras/(\\d+)/update/") { c, g ->
        val cam = ownedRow("cameras", c, g[0]) ?: return@route notFound()
        cameraFormError(c)?.let { return@route it }
        for (key in listOf("name", "location", "rtsp_url", "health_url")) c.param(key)?.let { cam.put(key, it.trim()) }
        cam.put("sla_threshold", c.param("sla_threshold")!!.toDouble()).put("is_active", c.flag("is_active"))
        ok()
    }
    route("POST", "/api/cameras/(\\d+)/delete/") { c, g ->
        val cam = ownedRow("cameras", c, g[0]) ?: return@route notFound()
        delete("cameras", cam.getLong("id"))
        ok()
    }
    route("POST", "/api/cameras/(\\d+)/ptz/") { c, g ->
        val cam = ownedRow("cameras", c, g[0]) ?: return@route notFound()
        if (!cam.optBoolean("ptz")) return@route error(400, "The camera has no PTZ drive", "no_ptz")
        val dir = c.param("dir").orEmpty()
        if (dir !in PTZ_DIRS) return@route error(400, "Unknown direction", "dir")
        val speed = c.param("speed")?.toDoubleOrNull()?.takeIf { it > 0 && it <= 1 }
            ?: return@route error(400, "Speed must be above 0 and at most 1", "speed")
        insert("ptz_moves", JSONObject().put("camera_id", cam.getLong("id")).put("dir", dir).put("speed", speed).put("at", nowIso()))
        ok()
    }
    // A camera's stream through the video gateway: announced, but no picture comes.
    route("GET", "/go2rtc/api/stream\\.(mp4|m3u8)") { c, g ->
        val cam = c.param("src")?.removePrefix("cam")?.toLongOrNull()?.let { ownedRow("cameras", c, "$it") }
            ?: return@route notFound()
        if (g[0] == "mp4" || !cam.optBoolean("is_active", true)) error(404, "No stream", "no_stream") else emptyPlaylist()
    }

    // ── vehicle recorders: the account's trackers that carry video ──
    route("GET", "/api/video/recorders/") { c, _ ->
        val recs = owned("trackers", c).filter { it.optBoolean("has_video") && it.optBoolean("is_active", true) }
        ok(JSONObject().put("recorders", JSONArray(recs.map {
            JSONObject().put("id", it.getLong("id")).put("name", it.optString("name")).put("plate", it.optString("plate"))
                .put("phone", it.optString("phone")).put("online", it.optBoolean("online"))
        })))
    }
    route("POST", "/api/tracking/video/start/") { c, _ ->
        val tracker = c.param("id")?.let { ownedRow("trackers", c, it) }?.takeIf { it.optBoolean("has_video") }
            ?: return@route notFound()
        if (!tracker.optBoolean("online")) return@route error(409, "The device is offline", "offline")
        val ch = c.param("ch")?.toIntOrNull()?.takeIf { it >= 1 } ?: return@route error(400, "Unknown channel", "ch")
        val id = tracker.getLong("id")
        rows("video_sessions").filter { it.getLong("tracker_id") == id && it.getInt("ch") == ch }.forEach { delete("video_sessions", it.getLong("id")) }
        insert("video_sessions", JSONObject().put("tracker_id", id).put("ch", ch)
            .put("stream", c.param("stream")?.toIntOrNull() ?: 1).put("started", nowIso()).put("seen", nowIso()))
        ok(JSONObject().put("hls", "/media/dvr/$id/$ch/index.m3u8").put("ch", ch))
    }
    route("POST", "/api/tracking/video/keepalive/") { c, _ ->
        val s = rows("video_sessions").firstOrNull {
            it.getLong("tracker_id") == c.param("id")?.toLongOrNull() && it.getInt("ch") == c.param("ch")?.toIntOrNull()
        } ?: return@route ok(JSONObject().put("state", JSONObject().put("error", "No video session")))
        s.put("seen", nowIso())
        ok(JSONObject().put("state", JSONObject().put("error", "").put("stream", s.getInt("stream"))))
    }
    route("POST", "/api/tracking/video/stop/") { c, _ ->
        rows("video_sessions").filter { it.getLong("tracker_id") == c.param("id")?.toLongOrNull() && it.getInt("ch") == c.param("ch")?.toIntOrNull() }
            .forEach { delete("video_sessions", it.getLong("id")) }
        ok()
    }
    // The recorder's playlist is fetched without the app's token, like the real media server's.
    route("GET", "/media/dvr/(\\d+)/(\\d+)/index\\.m3u8", auth = false) { _, g ->
        val live = rows("video_sessions").any { it.getLong("tracker_id") == g[0].toLong() && it.getInt("ch") == g[1].toInt() }
        if (live) emptyPlaylist() else notFound()
    }
}
