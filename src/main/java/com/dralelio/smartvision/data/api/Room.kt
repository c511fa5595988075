/*
 * Builds a room with its floor, plan size, plan link and marks from a JSON object. Each entry of
 * the marks array is handed to RoomMark.from.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Помещение с планом и отметками на нём. */
data class Room(
    val id: Long,
    val name: String,
    val floor: String,
    val hasPlan: Boolean,
    val planW: Int,
    val planH: Int,
    val planUrl: String,
    val marks: List<RoomMark>
) {
    companion object {
        /**
         * Id, plan width and plan height become 0 when the helpers yield null.
         */
        fun from(o: JSONObject) = Room(
            id = o.lng("id") ?: 0,
            name = o.str("name"),
            floor = o.str("floor"),
            hasPlan = o.bool("has_plan"),
            planW = o.int("plan_w") ?: 0,
            planH = o.int("plan_h") ?: 0,
            planUrl = o.str("plan_url"),
            marks = o.arr("marks").objects().map { RoomMark.from(it) },
        )
    }
}
