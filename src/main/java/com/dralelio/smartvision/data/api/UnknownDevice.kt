/*
 * Describes an unrecognised device seen by the server: its phone, timestamp, remote end and
 * protocol.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class UnknownDevice(val phone: String, val ts: Double, val remote: String, val proto: String) {
    companion object {
        /**
         * The protocol key is used only when proto is blank, and a null ts becomes 0.0.
         */
        fun from(o: JSONObject) = UnknownDevice(
            str(o, "phone"),
            dbl(o, "ts") ?: 0.0,
            str(o, "remote"),
            str(o, "proto").ifBlank { str(o, "protocol") },
        )
    }
}
