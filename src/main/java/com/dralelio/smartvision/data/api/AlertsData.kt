/*
 * Builds AlertsData from a JSON object: settings falls back to an empty object, each log row is
 * mapped field by field into AlertLogView, the count defaults to 0, and the time zones become
 * pairs.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Оповещения: настройки, журнал, число записей и список часовых поясов. */
data class AlertsData(
    val settings: JSONObject, val logs: List<AlertLogView>, val logCount: Int,
    val timezones: List<Pair<String, String>>,
) {
    companion object {
        fun from(o: JSONObject): AlertsData {
            val settings = obj(o, "settings") ?: JSONObject()
            val logs = objects(o.arr("logs")).map {
                AlertLogView(it.str("time"), it.str("camera"), it.str("channel"),
                    it.str("event_type"), it.str("status"), it.str("recipient"), it.str("detail"))
            }
            return AlertsData(settings, logs, o.int("log_count") ?: 0, o.arr("timezones").pairs())
        }
    }
}
