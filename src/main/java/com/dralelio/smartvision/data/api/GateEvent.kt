/*
 * Turns one JSON object describing a gate event into an immutable Kotlin value, reading snake_case
 * keys through JSONObject helper extensions. The companion's from is the only factory shown that
 * builds it from JSON.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class GateEvent(
    val id: Long,
    val timeStr: String,
    val ts: Double,
    val checkpoint: String,
    val checkpointId: Long?,
    val plate: String,
    val plateRaw: String,
    val fixed: Int,
    val direction: String,
    val directionTitle: String,
    val decision: String,
    val decisionTitle: String,
    val tone: String,
    val source: String,
    val confidence: Double?,
    val reason: String,
    val actor: String,
    val relayOk: Boolean?,
    val relayError: String,
    val photo: String,
    val photoPlate: String,
) {
    companion object {
        /**
         * id, ts and fixed fall back to zero when their helper yields null. checkpointId,
         * confidence and relayOk stay nullable, so a missing value remains distinct from zero or
         * false. tone alone passes "dim" as a second argument.
         */
        fun from(o: JSONObject) = GateEvent(
            id = o.lng("id") ?: 0,
            timeStr = o.str("time_str"),
            ts = o.dbl("ts") ?: 0.0,
            checkpoint = o.str("checkpoint"),
            checkpointId = o.lng("checkpoint_id"),
            plate = o.str("plate"),
            plateRaw = o.str("plate_raw"),
            fixed = o.int("fixed") ?: 0,
            direction = o.str("direction"),
            directionTitle = o.str("direction_title"),
            decision = o.str("decision"),
            decisionTitle = o.str("decision_title"),
            tone = o.str("tone", "dim"),
            source = o.str("source"),
            confidence = o.dbl("confidence"),
            reason = o.str("reason"),
            actor = o.str("actor"),
            relayOk = o.boolOrNull("relay_ok"),
            relayError = o.str("relay_error"),
            photo = o.str("photo"),
            photoPlate = o.str("photo_plate"),
        )
    }
}
