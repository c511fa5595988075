/*
 * Builds a retranslator record from a JSON object. The companion factory maps snake_case keys onto
 * the constructor fields, and the computed target property joins host and port into one address
 * string.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Ретранслятор. */
data class Retranslator(
    val id: Long,
    val name: String,
    val account: String,
    val protocol: String,
    val protocolTitle: String,
    val host: String,
    val port: Int,
    val isActive: Boolean,
    val state: String,
    val stateTitle: String,
    val stateDetail: String,
    val objects: Int,
    val sentTotal: Long,
    val failedTotal: Long,
    val lastOkAt: String,
    val lastError: String,
    val dispatcherId: Long,
    val reauthMin: Int,
    val hasPassword: Boolean,
    val ipsVersion: String,
    val authKind: String,
    val allTrackers: Boolean,
    val note: String
) {
    val target get() = "$host:$port"

    companion object {
        /**
         * Numeric fields turn a null from the helpers into 0. Only ipsVersion and allTrackers pass
         * explicit fallbacks to the helpers: "1.1" and true.
         */
        fun from(o: JSONObject) = Retranslator(
            id = o.lng("id") ?: 0,
            name = o.str("name"),
            account = o.str("account"),
            protocol = o.str("protocol"),
            protocolTitle = o.str("protocol_title"),
            host = o.str("host"),
            port = o.int("port") ?: 0,
            isActive = o.bool("is_active"),
            state = o.str("state"),
            stateTitle = o.str("state_title"),
            stateDetail = o.str("state_detail"),
            objects = o.int("objects") ?: 0,
            sentTotal = o.lng("sent_total") ?: 0,
            failedTotal = o.lng("failed_total") ?: 0,
            lastOkAt = o.str("last_ok_at"),
            lastError = o.str("last_error"),
            dispatcherId = o.lng("dispatcher_id") ?: 0,
            reauthMin = o.int("reauth_min") ?: 0,
            hasPassword = o.bool("has_password"),
            ipsVersion = o.str("ips_version", "1.1"),
            authKind = o.str("auth_kind"),
            allTrackers = o.bool("all_trackers", true),
            note = o.str("note"),
        )
    }
}
