package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** One tracker -> RT-phone route. */
data class RtObject(
    val id: Long,
    val trackerId: Long,
    val name: String,          // RT-phone display name
    val phone: String,         // RT phone number
    val plate: String,         // car plate set in the app
    val oid: Long,
    val ident: String,         // ident set in the app
    val identEffective: String,// ident actually in effect
    val isEnabled: Boolean,
    val sentCount: Long,
    val lastSentAt: String,
) {
    companion object {
        /**
         * lng yields a nullable value, so a null id, tracker_id, oid or sent_count becomes 0 and
         * cannot be told from a real 0. is_enabled alone passes true to bool.
         */
        fun from(o: JSONObject) = RtObject(
            o.lng("id") ?: 0,
            o.lng("tracker_id") ?: 0,
            o.str("name"),
            o.str("phone"),
            o.str("plate"),
            o.lng("oid") ?: 0,
            o.str("ident"),
            o.str("ident_effective"),
            o.bool("is_enabled", true),
            o.lng("sent_count") ?: 0,
            o.str("last_sent_at"),
        )
    }
}
