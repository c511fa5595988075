/*
 * Builds a LiveSnapshot from a JSON response, turning each object in "devices" and "unknown" into
 * a model and defaulting online_count to 0.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

// Снимок live-состояния: известные устройства + неизвестные сигналы + счётчик online.
data class LiveSnapshot(
    val devices: List<TrackerDevice>,
    val unknown: List<UnknownDevice>,
    val onlineCount: Int,
) {
    companion object {
        val EMPTY = LiveSnapshot(emptyList(), emptyList(), 0)

        /**
         * Missing arrays yield empty lists, and non-object entries are skipped before mapping.
         */
        fun from(o: JSONObject): LiveSnapshot = LiveSnapshot(
            devices = o.arr("devices").objects().map(TrackerDevice::from),
            unknown = o.arr("unknown").objects().map(UnknownDevice::from),
            onlineCount = o.int("online_count") ?: 0,
        )
    }
}
