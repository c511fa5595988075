/*
 * Holds one log event parsed from JSON, where from maps snake_case keys such as kind_title onto
 * fields.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Событие лога. */
data class RtEvent(val id: Long, val ts: Double, val kind: String, val kindTitle: String,
                   val detail: String, val count: Long) {
    companion object {
        /**
         * A null id, ts or count becomes zero.
         */
        fun from(o: JSONObject) = RtEvent(
            o.lng("id") ?: 0L, o.dbl("ts") ?: 0.0, o.str("kind"),
            o.str("kind_title"), o.str("detail"), o.lng("count") ?: 0L)
    }
}
