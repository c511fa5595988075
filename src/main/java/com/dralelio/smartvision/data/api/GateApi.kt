/*
 * Wraps the gate and checkpoint HTTP endpoints as suspend extensions on ApiClient. Each one builds
 * a path from ids and sends a form map or query params. Reads use get and map the reply's "rows"
 * array through each type's from factory. Writes use post and mostly ignore the reply. Missing
 * numeric fields fall back to defaults instead of failing.
 */
package com.dralelio.smartvision.data.api

/** Gate/checkpoint client (/api/gate/). */
fun flag(on: Boolean): String = if (on) "1" else "0"

// ── Checkpoints ─────────────────────────────────────────────────────────────

suspend fun ApiClient.gateList(filter: String?): List<GateRow> {
    // A null filter sends no query params at all, rather than an empty "filter" value.
    val params = filter?.let { mapOf("filter" to it) }
    return get("/api/gate/checkpoints/", params = params).arr("rows")
        .objects().map { GateRow.from(it) }
}

suspend fun ApiClient.gateCard(id: Long): GateCard =
    GateCard.from(get("/api/gate/$id/card/"))

/**
 * Yields 0L when the reply has no "id", so 0 means the server returned no id.
 */
suspend fun ApiClient.gateCreate(form: Map<String, Any?>): Long =
    post("/api/gate/checkpoints/create/", form).lng("id") ?: 0L

suspend fun ApiClient.gateUpdate(id: Long, form: Map<String, Any?>) {
    post("/api/gate/$id/update/", form)
}

suspend fun ApiClient.gateMode(id: Long, mode: String) {
    post("/api/gate/$id/mode/", mapOf("mode" to mode))
}

suspend fun ApiClient.gateDelete(id: Long) {
    post("/api/gate/$id/delete/")
}

/**
 * Returns the reply's "url" field as read by str, or null when str yields nothing.
 */
suspend fun ApiClient.gateRotateHook(id: Long): String? =
    post("/api/gate/$id/hook/rotate/").str("url")

// ── Open ────────────────────────────────────────────────────────────────────

suspend fun ApiClient.gateOpen(id: Long): GateOpenResult {
    // Uses a longer 15-second timeout. The event is null when the reply has no "event" object, and
    // the pulse length defaults to 0.5 seconds when "pulse_sec" is missing.
    val j = post("/api/gate/$id/open/", timeoutSec = 15)
    return GateOpenResult(j.obj("event")?.let { GateEvent.from(it) }, j.dbl("pulse_sec") ?: 0.5)
}

// ── Relay ───────────────────────────────────────────────────────────────────

suspend fun ApiClient.gateRelaySave(checkpointId: Long, relayId: Long?, form: Map<String, Any?>) {
    // A null relayId is sent as an empty "relay_id". Map plus replaces existing keys, so a form
    // holding "relay_id" to "9" with relayId null still sends "".
    post("/api/gate/$checkpointId/relay/", form + ("relay_id" to (relayId?.toString() ?: "")))
}

suspend fun ApiClient.gateRelayDelete(id: Long) {
    post("/api/gate/relay/$id/delete/")
}

suspend fun ApiClient.gateRelayTest(id: Long) {
    post("/api/gate/relay/$id/test/", timeoutSec = 15)
}

// ── Cameras at checkpoint ───────────────────────────────────────────────────

suspend fun ApiClient.gateCamAttach(checkpointId: Long, cameraId: Long, direction: String) {
    post("/api/gate/$checkpointId/cameras/", mapOf("camera_id" to cameraId, "direction" to direction))
}

suspend fun ApiClient.gateCamUpdate(gateCamId: Long, form: Map<String, Any?>) {
    post("/api/gate/cameras/$gateCamId/update/", form)
}

suspend fun ApiClient.gateCamDetach(gateCamId: Long) {
    post("/api/gate/cameras/$gateCamId/delete/")
}

// ── Events / live ───────────────────────────────────────────────────────────

suspend fun ApiClient.gateEvents(params: Map<String, String>): Pair<List<GateEvent>, Int> {
    val j = get("/api/gate/events/", params = params)
    // Pairs the parsed events with the reply's "total", which is 0 when missing.
    return j.arr("rows").objects().map { GateEvent.from(it) } to (j.int("total") ?: 0)
}

/** Reads the server's `last_id` cursor, falling back to [since] when absent. */
suspend fun ApiClient.gateLive(checkpointId: Long, since: Long): GateLive {
    val j = get("/api/gate/live/", params = mapOf(
        "checkpoint" to checkpointId.toString(),
        "since" to since.toString(),
    ))
    // Pass the returned lastId back as since on the next poll to advance the cursor.
    return GateLive(
        rows = j.arr("rows").objects().map { GateEvent.from(it) },
        lastId = j.lng("last_id") ?: since,
    )
}

// ── Passes ──────────────────────────────────────────────────────────────────

suspend fun ApiClient.gatePasses(checkpointId: Long): List<GatePass> =
    get("/api/gate/passes/", params = mapOf("checkpoint" to checkpointId.toString()))
        .arr("rows").objects().map { GatePass.from(it) }

suspend fun ApiClient.gatePassSave(checkpointId: Long, id: Long?, form: Map<String, Any?>) {
    // A null id creates the pass and adds "checkpoint" to the form. The update path sends the form
    // without the checkpoint.
    if (id == null) post("/api/gate/passes/create/", form + ("checkpoint" to checkpointId.toString()))
    else post("/api/gate/passes/$id/update/", form)
}

suspend fun ApiClient.gatePassDelete(id: Long) {
    post("/api/gate/passes/$id/delete/")
}

/** Uploads a CSV of passes. Returns added/skipped/bad counts. */
suspend fun ApiClient.gatePassImport(
    checkpointId: Long,
    kind: String,
    name: String,
    bytes: ByteArray,
): Triple<Int, Int, Int> {
    // The CSV goes in a part named "file" with type text/csv, and each missing count becomes 0.
    val j = postMultipart(
        "/api/gate/passes/import/",
        fields = mapOf("kind" to kind, "checkpoint" to checkpointId.toString()),
        file = FilePart("file", name, "text/csv", bytes),
    )
    return Triple(j.int("added") ?: 0, j.int("skipped") ?: 0, j.int("bad") ?: 0)
}
