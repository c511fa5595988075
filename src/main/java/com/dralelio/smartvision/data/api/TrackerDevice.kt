/*
 * Holds one tracker device read from a JSON object, with a companion factory that maps snake_case
 * keys onto the constructor and a computed display title.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class TrackerDevice(
    val id: Long,
    val phone: String,
    val protocol: String,
    val hasVideo: Boolean,
    val name: String,
    val plate: String,
    val note: String,
    val isActive: Boolean,
    val account: String,
    val ageSec: Double?,
    val online: Boolean,
    val pos: Pos?,
    val catchup: Boolean,
) {
    /**
     * Falls back to the phone when the name is blank, so name " " with phone "123" gives "123".
     */
    val title: String get() = name.ifBlank { phone }
    companion object {
        /**
         * catchup only records whether the key holds a non-null value, not that value, and a null
         * id becomes 0.
         */
        fun from(o: JSONObject) = TrackerDevice(
            id = lng(o, "id") ?: 0L,
            phone = str(o, "phone"),
            protocol = str(o, "protocol", "jt808"),
            hasVideo = bool(o, "has_video"),
            name = str(o, "name"),
            plate = str(o, "plate"),
            note = str(o, "note"),
            isActive = bool(o, "is_active", true),
            account = str(o, "account"),
            ageSec = dbl(o, "age_sec"),
            online = bool(o, "online"),
            pos = Pos.from(obj(o, "pos")),
            catchup = hasNonNull(o, "catchup"),
        )
    }
}
