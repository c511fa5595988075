/*
 * Extension functions on ApiClient wrap the place endpoints for geofence zones, buildings and
 * rooms, each making one request and mapping the JSON reply into model objects through their from
 * factories. The save functions pick a create or update path from whether the id is null, and
 * return the parsed object from the reply, or null when it is absent. Toggle, delete and
 * room-update calls discard the reply. No state is kept here; every call goes through the
 * receiver's client.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONArray
import org.json.JSONObject

// ── Place endpoints ───────────────────────────────────────────────────────

suspend fun ApiClient.geofences(): ZoneList {
    val o = get("/api/geofences/")
    return ZoneList(objects(arr(o, "geofences")).map(Zone::from), strings(arr(o, "palette")))
}

suspend fun ApiClient.geofenceEvents(zoneId: Long?, limit: Int = 50): List<ZoneEvent> {
    val params = mutableMapOf("limit" to limit.toString())
    // Limit is always sent, defaulting to 50; the geofence filter is added only when zoneId is
    // non-null, so null sends limit alone.
    if (zoneId != null) params["geofence"] = zoneId.toString()
    val o = get("/api/geofences/events/", params)
    return objects(arr(o, "events")).map(ZoneEvent::from)
}

/** Create (id == null) or update a zone. */
suspend fun ApiClient.geofenceSave(id: Long?, form: Map<String, Any?>): Zone? {
    // A null id posts to the create path; id 7 posts to /api/geofences/7/update/.
    val path = if (id == null) "/api/geofences/create/" else "/api/geofences/$id/update/"
    val o = post(path, form)
    return obj(o, "geofence")?.let(Zone::from)
}

suspend fun ApiClient.geofenceToggle(id: Long, on: Boolean) {
    post("/api/geofences/$id/toggle/", mapOf("is_active" to on))
}

suspend fun ApiClient.geofenceDelete(id: Long) {
    post("/api/geofences/$id/delete/")
}

suspend fun ApiClient.geofenceExport(): ByteArray = getBytes("/api/geofences/export/")

// — Buildings / rooms —

suspend fun ApiClient.buildings(): List<Building> {
    val o = get("/api/buildings/")
    return objects(arr(o, "buildings")).map(Building::from)
}

suspend fun ApiClient.buildingSave(id: Long?, form: Map<String, Any?>): Building? {
    val path = if (id == null) "/api/buildings/create/" else "/api/buildings/$id/update/"
    val o = post(path, form)
    return obj(o, "building")?.let(Building::from)
}

suspend fun ApiClient.buildingDelete(id: Long) {
    post("/api/buildings/$id/delete/")
}

suspend fun ApiClient.rooms(buildingId: Long): Pair<Building, List<Room>> {
    val o = get("/api/buildings/$buildingId/rooms/")
    // A missing building object becomes a Building built from an empty JSONObject rather than an
    // error, so the returned pair always holds a Building.
    val b = Building.from(obj(o, "building") ?: JSONObject())
    return b to objects(arr(o, "rooms")).map(Room::from)
}

suspend fun ApiClient.roomCreate(buildingId: Long, name: String, floor: String): Room? {
    val o = post("/api/buildings/$buildingId/rooms/create/",
                 mapOf("name" to name, "floor" to floor))
    return obj(o, "room")?.let(Room::from)
}

suspend fun ApiClient.roomUpdate(id: Long, name: String, floor: String) {
    post("/api/rooms/$id/update/", mapOf("name" to name, "floor" to floor))
}

suspend fun ApiClient.roomDelete(id: Long) {
    post("/api/rooms/$id/delete/")
}

suspend fun ApiClient.roomPlanUpload(id: Long, name: String, mime: String,
                                     bytes: ByteArray, w: Int, h: Int): Room? {
    // Width and height travel as form fields beside the file part named plan.
    val o = postMultipart("/api/rooms/$id/plan/", mapOf("w" to w, "h" to h),
                          FilePart("plan", name, mime, bytes))
    return obj(o, "room")?.let(Room::from)
}

suspend fun ApiClient.roomPlanDelete(id: Long) {
    post("/api/rooms/$id/plan/delete/")
}

/** Save the marks on a room plan. */
suspend fun ApiClient.roomMarks(id: Long, marks: List<RoomMark>): Room? {
    // The marks are serialized into one JSON array string sent as a single marks field, so an
    // empty list sends [].
    val arr = JSONArray().apply { marks.forEach { put(it.toJson()) } }
    val o = post("/api/rooms/$id/marks/", mapOf("marks" to arr.toString()))
    return obj(o, "room")?.let(Room::from)
}
