package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Временное окно расписания шлагбаума: ключи days, from, to. */
data class GateWindow(val days: String, val from: String, val to: String) {
    /**
     * Writes the same three keys GateRow.from reads, so windows round-trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("days", days).put("from", from).put("to", to)
}
