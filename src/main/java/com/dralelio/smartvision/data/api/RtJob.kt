/*
 * Holds one send job parsed from JSON by from, with its progress given as sent out of total.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Задача с прогрессом отправки (sent из total). */
data class RtJob(val id: Long, val created: String, val start: String, val end: String,
                 val status: String, val statusTitle: String, val progress: Double,
                 val sent: Long, val total: Long, val error: String, val active: Boolean) {
    companion object {
        /**
         * A null id, progress, sent or total falls back to zero, so a job with no counts reads as
         * 0 of 0.
         */
        fun from(o: JSONObject) = RtJob(
            o.lng("id") ?: 0L, o.str("created"), o.str("start"), o.str("end"),
            o.str("status"), o.str("status_title"), o.dbl("progress") ?: 0.0,
            o.lng("sent") ?: 0L, o.lng("total") ?: 0L, o.str("error"),
            o.bool("active"))
    }
}
