package com.dralelio.smartvision.data.api

import com.dralelio.smartvision.i18n.tr
import java.time.OffsetDateTime
import org.json.JSONObject

/** GET /api/app/bootstrap/. */
suspend fun ApiClient.bootstrap(): Bootstrap =
    Bootstrap.from(get("/api/app/bootstrap/"))

/** GET /api/whoami/. */
suspend fun ApiClient.whoami(): Me = Me.from(get("/api/whoami/"))

/** Parses a token grant; missing or unparsable expiry falls back to now + 90 days. */
internal fun JSONObject.grant() = TokenGrant(
    str("token"),
    strOrNull("expires_at")?.let { runCatching { OffsetDateTime.parse(it).toEpochSecond() }.getOrNull() }
        ?: (System.currentTimeMillis() / 1000 + 7776000L),
    lng("refresh_before_sec") ?: 2592000L,
    Me.from(obj("whoami") ?: JSONObject()),
)

/** POST /api/mobile/refresh/ → new token grant. */
suspend fun ApiClient.refreshToken(): TokenGrant =
    post("/api/mobile/refresh/", mapOf("app_version" to "3.3")).grant()

/** POST /api/mobile/logout/. */
suspend fun ApiClient.logout() { post("/api/mobile/logout/") }

/** GET /api/mobile/devices/ → {devices:[...]}. */
suspend fun ApiClient.myDevices(): List<MobileDevice> =
    get("/api/mobile/devices/").arr("devices").objects().map(MobileDevice::from)

/** POST /api/mobile/devices/<id>/revoke/. */
suspend fun ApiClient.revokeDevice(id: Long) { post("/api/mobile/devices/$id/revoke/") }

// ============ OBJECT MONITORING ================================================================

/** GET /api/cameras/ → {cameras:[...]}. */
suspend fun ApiClient.cameras(): List<Camera> =
    get("/api/cameras/").arr("cameras").objects().map(Camera::from)

// ============ DASHBOARD ========================================================================

/** GET /api/dashboard/. */
suspend fun ApiClient.dashboard(): DashboardData =
    DashboardData.from(get("/api/dashboard/"))

/** GET /api/charts/?period= — series for the dashboard charts. */
suspend fun ApiClient.charts(period: String): ChartSeries =
    ChartSeries.from(get("/api/charts/", mapOf("period" to period)))

/** POST /api/v1/test/probes/. */
suspend fun ApiClient.triggerProbes() { post("/api/v1/test/probes/") }

/** POST /api/v1/test/sla/. */
suspend fun ApiClient.triggerSla() { post("/api/v1/test/sla/") }

/** POST /api/cameras/create/. */
suspend fun ApiClient.createCamera(
    name: String, location: String, rtsp: String, health: String, sla: Double,
) { post("/api/cameras/create/", mapOf(
    "name" to name, "location" to location, "rtsp_url" to rtsp, "health_url" to health,
    "sla_threshold" to sla)) }

/** POST /api/cameras/<id>/update/. */
suspend fun ApiClient.updateCamera(
    id: Long, name: String?, location: String?, rtsp: String?, health: String?,
    sla: Double, active: Boolean,
) { post("/api/cameras/$id/update/", mapOf(
    "name" to name, "location" to location, "rtsp_url" to rtsp, "health_url" to health,
    "sla_threshold" to sla, "is_active" to active)) }

/** POST /api/cameras/<id>/delete/. */
suspend fun ApiClient.deleteCamera(id: Long) { post("/api/cameras/$id/delete/") }

/** POST /api/cameras/<id>/ptz/ {dir, speed}. */
suspend fun ApiClient.ptz(cameraId: Long, dir: String, speed: Double = 0.5) {
    // Passes an explicit timeout of 6 instead of post's usual one. Speed defaults to 0.5 when the
    // caller gives none.
    post("/api/cameras/$cameraId/ptz/", mapOf("dir" to dir, "speed" to speed), timeoutSec = 6)
}

/** GET /api/video/recorders/ → {recorders:[...]}. */
suspend fun ApiClient.recorders(): List<Recorder> =
    get("/api/video/recorders/").arr("recorders").objects().map(Recorder::from)

/** GET /api/objects/ → {objects:[...]}. */
suspend fun ApiClient.objects(): List<ObjRow> =
    get("/api/objects/").arr("objects").objects().map(ObjRow::from)

/** GET /api/objects/<id>/?period= → {object:{...}}. */
suspend fun ApiClient.objectCard(id: Long, period: String): ObjCard =
    ObjCard.from(get("/api/objects/$id/", mapOf("period" to period)).obj("object") ?: JSONObject())

/** GET /api/objects/<id>/timeline/?period=&sec_per_px=. */
suspend fun ApiClient.objectTimeline(id: Long, period: String, secPerPx: Int): Timeline =
    Timeline.from(get("/api/objects/$id/timeline/", mapOf("period" to period, "sec_per_px" to secPerPx.toString())))

/** GET /api/objects/choices/[?object=] — lists for the editor dropdowns. */
suspend fun ApiClient.objectChoices(objectId: Long?): ObjChoices =
    ObjChoices.from(get("/api/objects/choices/", objectId?.let { mapOf("object" to it.toString()) }))

/** POST /api/objects/(create|<id>/update)/ — returns the saved object id. */
suspend fun ApiClient.saveObject(id: Long?, form: Map<String, Any?>): Long {
    // A null id means a new object; any non-null id updates that object, including 0.
    val path = if (id == null) "/api/objects/create/" else "/api/objects/$id/update/"
    // Falls back to the id passed in when the response has no "id", so updates still return their
    // id. A create whose response lacks "id" returns 0, which callers must treat as unknown.
    return post(path, form).lng("id") ?: id ?: 0L
}

/** POST /api/objects/<id>/delete/. */
suspend fun ApiClient.deleteObject(id: Long) { post("/api/objects/$id/delete/") }

/** POST /api/objects/<id>/pull-cameras/ — returns how many cameras were added. */
suspend fun ApiClient.pullTrunkCameras(id: Long): Int =
    post("/api/objects/$id/pull-cameras/").int("added") ?: 0

// ============ MONITORING =======================================================================

/** GET /api/tracking/live/. */
suspend fun ApiClient.live(): LiveSnapshot = LiveSnapshot.from(get("/api/tracking/live/"))

/** GET /api/tracking/track/<id>/?period=. */
suspend fun ApiClient.track(id: Long, period: String): TrackData =
    TrackData.from(get("/api/tracking/track/$id/", mapOf("period" to period)))

/** GET /api/tracking/uptime/?period=. */
suspend fun ApiClient.uptime(period: String): Uptime =
    Uptime.from(get("/api/tracking/uptime/", mapOf("period" to period)))

/** GET /api/tracking/meta/. */
suspend fun ApiClient.telemetryMeta(): TelemetryMeta =
    TelemetryMeta.from(get("/api/tracking/meta/"))

/** POST /api/tracking/devices/create/. */
suspend fun ApiClient.createTracker(
    protocol: String, phone: String, name: String?, plate: String?, note: String?,
) { post("/api/tracking/devices/create/", mapOf(
    "protocol" to protocol, "phone" to phone, "name" to name, "plate" to plate, "note" to note)) }

/** POST /api/tracking/devices/<id>/update/. */
suspend fun ApiClient.updateTracker(
    id: Long, name: String?, plate: String?, note: String?, active: Boolean,
) { post("/api/tracking/devices/$id/update/", mapOf(
    "name" to name, "plate" to plate, "note" to note, "is_active" to active)) }

/** POST /api/tracking/devices/<id>/delete/. */
suspend fun ApiClient.deleteTracker(id: Long) { post("/api/tracking/devices/$id/delete/") }

/** POST /api/tracking/video/start/{id,ch,stream?} → {hls, ch}; falls back to the requested channel. */
suspend fun ApiClient.videoStart(trackerId: Long, ch: Int, stream: Int? = null): VideoStart {
    // The "stream" key is always in the map, holding null when the caller picks no stream. How a
    // null value is encoded is up to post.
    val o = post("/api/tracking/video/start/",
        mapOf("id" to trackerId, "ch" to ch, "stream" to stream))
    // The channel the server reports wins over the requested one. The request's channel is used
    // only when the response has no "ch".
    return VideoStart(o.str("hls"), (o.int("ch") ?: ch))
}

/** POST /api/tracking/video/stop/{id,ch}. */
suspend fun ApiClient.videoStop(trackerId: Long, ch: Int) {
    // Stop sends only id and channel, with no stream key, unlike start and keepalive.
    post("/api/tracking/video/stop/", mapOf("id" to trackerId, "ch" to ch))
}

/** POST /api/tracking/video/keepalive/{id,ch,stream?} -> state dict. */
suspend fun ApiClient.videoKeepalive(trackerId: Long, ch: Int, stream: Int? = null): JSONObject =
    post("/api/tracking/video/keepalive/", mapOf("id" to trackerId, "ch" to ch, "stream" to stream))
        .obj("state") ?: JSONObject()

// ============ MAP ==============================================================================

/** GET /api/geofences/ -> {geofences:[...]}; only switched-on zones: the monitoring map draws no other. */
suspend fun ApiClient.geofenceShapes(): List<ZoneShape> =
    get("/api/geofences/").arr("geofences").objects().filter { it.bool("is_active", true) }.map(ZoneShape::from)

/** GET /api/buildings/ -> {buildings:[...]}; unparsable entries are skipped. */
suspend fun ApiClient.buildingPins(): List<BuildingPin> =
    get("/api/buildings/").arr("buildings").objects().mapNotNull(BuildingPin::from)

/** GET /api/apvgk/ -> {stations:[...]}; unparsable entries are skipped. */
suspend fun ApiClient.weighStations(): List<WeighStationPin> =
    get("/api/apvgk/").arr("stations").objects().mapNotNull(WeighStationPin::from)

/** GET /api/geo/suggest/?q=[&lat&lon] → {items:[...]}; lat/lon are sent only as a pair. */
suspend fun ApiClient.geoSuggest(q: String, lat: Double? = null, lon: Double? = null): List<GeoItem> =
    get("/api/geo/suggest/", buildMap {
        // q is sent as given, blank or not, and is the only key that is always present.
        put("q", q)
        // If only one coordinate is given, neither is sent and the request carries q alone.
        if (lat != null && lon != null) { put("lat", lat.toString()); put("lon", lon.toString()) }
    }).arr("items").objects().mapNotNull(GeoItem::from)

/** GET /api/geo/reverse/?lat&lon → {item:{...}} or null when absent. */
suspend fun ApiClient.geoReverse(lat: Double, lon: Double): GeoItem? =
    get("/api/geo/reverse/", mapOf("lat" to lat.toString(), "lon" to lon.toString()))
        .obj("item")?.let(GeoItem::from)

// ============ ALERTS ===========================================================================

/** GET /api/alerts/data/. */
suspend fun ApiClient.alertsData(): AlertsData = AlertsData.from(get("/api/alerts/data/"))

/** POST /api/alerts/save/ — the full alerts form. */
suspend fun ApiClient.saveAlerts(form: Map<String, Any?>) { post("/api/alerts/save/", form) }

/** POST /api/alerts/test/ → {message}; a blank message is replaced by a default text. */
suspend fun ApiClient.testAlert(channel: String): String =
    post("/api/alerts/test/", mapOf("channel" to channel)).str("message").ifBlank { tr("Отправлено") }

/** GET /api/alerts/telegram/state/. */
suspend fun ApiClient.telegramState(): TelegramState = TelegramState.from(get("/api/alerts/telegram/state/"))

/** POST /api/alerts/telegram/code/rotate/. */
suspend fun ApiClient.telegramRotate(): TelegramState = TelegramState.from(post("/api/alerts/telegram/code/rotate/"))

/** POST /api/alerts/telegram/chats/<id>/delete/. */
suspend fun ApiClient.telegramDropChat(id: Long): TelegramState =
    TelegramState.from(post("/api/alerts/telegram/chats/$id/delete/"))
