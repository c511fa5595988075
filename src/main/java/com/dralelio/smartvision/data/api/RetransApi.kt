/*
 * Extension functions on ApiClient wrap the retranslator endpoints: listing and editing
 * retranslators, choosing which objects they forward, reading their events and managing forwarding
 * jobs. Each call makes one get or post to a path built from the retranslator id. It then reads a
 * named field from the response and maps JSON objects into model types through their from
 * factories.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Retranslator module API.
 */

// region Retranslators ------------------------------------------------------

suspend fun ApiClient.retranslators(filter: String = "all"): List<Retranslator> =
    objects(arr(get("/api/retranslators/", mapOf("filter" to filter)), "rows"))
        .map { Retranslator.from(it) }

suspend fun ApiClient.retranslatorSave(id: Long?, form: Map<String, Any?>): Retranslator? {
    // A null id selects the create endpoint, while any other id goes into the update path, so one
    // form map serves both.
    val r = post(if (id == null) "/api/retranslators/create/" else "/api/retranslators/$id/update/", form)
    return obj(r, "row")?.let { Retranslator.from(it) }
}

suspend fun ApiClient.retranslatorToggle(id: Long, on: Boolean) {
    // The flag is sent as the text true or false rather than as a Boolean.
    post("/api/retranslators/$id/toggle/", mapOf("is_active" to if (on) "true" else "false"))
}

/** Rewind: skipped events count. */
suspend fun ApiClient.retranslatorRewind(id: Long): Long =
    lng(post("/api/retranslators/$id/rewind/"), "skipped") ?: 0L

suspend fun ApiClient.retranslatorDelete(id: Long) {
    post("/api/retranslators/$id/delete/")
}

// endregion

// region Object selection ---------------------------------------------------

suspend fun ApiClient.retranslatorObjects(id: Long): RtObjects {
    val o = get("/api/retranslators/$id/objects/")
    return RtObjects(
        allTrackers = bool(o, "all_trackers", true),
        objects = objects(arr(o, "objects")).map { RtObject.from(it) },
    )
}

/** Save the current selection; returns the changed count. */
suspend fun ApiClient.retranslatorObjectsSave(id: Long, objects: List<RtObject>): Int {
    // The whole selection travels as one JSON array string under the objects key, each entry
    // carrying id, oid, ident and its enabled flag.
    val arr = JSONArray()
    objects.forEach {
        arr.put(JSONObject().put("id", it.id).put("oid", it.oid).put("ident", it.ident)
            .put("is_enabled", it.isEnabled))
    }
    // When int yields null for changed, 0 is returned instead.
    return (int(post("/api/retranslators/$id/objects/", mapOf("objects" to arr.toString())), "changed")) ?: 0
}

// endregion

// region Events feed --------------------------------------------------------

suspend fun ApiClient.retranslatorEvents(id: Long, limit: Int = 60): List<RtEvent> =
    objects(arr(get("/api/retranslators/$id/events/", mapOf("limit" to limit.toString())), "events"))
        .map { RtEvent.from(it) }

// endregion

// region Forwarding jobs ----------------------------------------------------

suspend fun ApiClient.retranslatorJobs(id: Long): List<RtJob> =
    objects(arr(get("/api/retranslators/$id/jobs/"), "jobs")).map { RtJob.from(it) }

suspend fun ApiClient.retranslatorJobCreate(id: Long, startUtc: String, endUtc: String?): RtJob? {
    // endUtc may be null and is passed into the form map as given.
    val r = post("/api/retranslators/$id/job/", mapOf("start" to startUtc, "end" to endUtc))
    return obj(r, "job")?.let { RtJob.from(it) }
}

suspend fun ApiClient.retranslatorJobCancel(id: Long, jobId: Long) {
    post("/api/retranslators/$id/job/$jobId/cancel/")
}

// endregion
