/*
 * Holds one room-plan mark, parsed from JSON by from and serialized by toJson.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Метка на плане помещения. x/y — доля (0..1) от ширины/высоты плана. */
data class RoomMark(val id: Long, val cameraId: Long?, val label: String,
                    val title: String, val x: Double, val y: Double, val status: String) {
    /**
     * Sends only camera_id, label, x and y, and a null cameraId becomes JSON null.
     */
    fun toJson() = JSONObject()
        .put("camera_id", cameraId ?: JSONObject.NULL)
        .put("label", label).put("x", x).put("y", y)
    companion object {
        // A null x or y falls back to 0.5, the middle of the plan.
        fun from(o: JSONObject) = RoomMark(
            o.lng("id") ?: 0L, o.lng("camera_id"), o.str("label"), o.str("title"),
            o.dbl("x") ?: 0.5, o.dbl("y") ?: 0.5, o.str("status"))
    }
}
