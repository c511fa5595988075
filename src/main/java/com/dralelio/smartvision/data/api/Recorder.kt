/*
 * Builds a Recorder from one JSON object; an id that cannot be read becomes 0L, so 0 may mean the
 * id is absent.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class Recorder(
    val id: Long, val name: String, val plate: String,
    val phone: String, val online: Boolean
) {
    companion object {
        fun from(o: JSONObject) = Recorder(
            o.lng("id") ?: 0L, o.str("name"), o.str("plate"),
            o.str("phone"), o.bool("online")
        )
    }
}
