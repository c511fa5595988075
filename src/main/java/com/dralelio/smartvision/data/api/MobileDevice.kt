package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** One mobile device entry of the account. [current] is read as-is from the JSON. */
data class MobileDevice(
    val id: Long,
    val name: String,
    val platform: String,
    val appVersion: String,
    val createdAt: String?,
    val lastSeen: String?,
    val current: Boolean
) {
    companion object {
        /**
         * An id that reads as null becomes 0L. created_at and last_seen stay nullable, unlike the
         * other strings.
         */
        fun from(o: JSONObject) = MobileDevice(
            o.lng("id") ?: 0L,
            o.str("name"), o.str("platform"), o.str("app_version"),
            o.strOrNull("created_at"), o.strOrNull("last_seen"),
            o.bool("current")
        )
    }
}
