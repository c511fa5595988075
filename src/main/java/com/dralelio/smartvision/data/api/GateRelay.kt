/*
 * Describes one gate or barrier relay and builds it from a JSON object; only the has_password flag
 * is read, so the object holds no password value.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Реле шлагбаума/ворот. */
data class GateRelay(
    val id: Long, val name: String, val kind: String, val kindTitle: String,
    val host: String, val port: Int, val channel: Int, val unit: Int,
    val url: String, val closeUrl: String, val method: String,
    val pulseSec: Double, val isActive: Boolean, val target: String,
    val lastOkAt: String, val lastError: String,
    /** Только признак наличия пароля, без самого пароля. */
    val hasPassword: Boolean,
) {
    companion object {
        /**
         * Positional arguments must follow constructor order; a null port, channel, unit or
         * pulse_sec falls back to 80, 1, 1 and 0.5 respectively.
         */
        fun from(o: JSONObject) = GateRelay(
            o.lng("id") ?: 0L, o.str("name"), o.str("kind"), o.str("kind_title"),
            o.str("host"), o.int("port") ?: 80, o.int("channel") ?: 1,
            o.int("unit") ?: 1, o.str("url"), o.str("close_url"),
            o.str("method", "GET"), o.dbl("pulse_sec") ?: 0.5,
            o.bool("is_active", true), o.str("target"),
            o.str("last_ok_at"), o.str("last_error"),
            o.bool("has_password"),
        )
    }
}
