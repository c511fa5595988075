/*
 * Holds one vehicle-plate pass record and builds it from a JSON object, mapping snake_case keys
 * onto properties in constructor order.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Пропуск по номеру автомобиля. */
data class GatePass(
    val id: Long, val plate: String, val canonical: String,
    val kind: String, val kindTitle: String,
    val owner: String, val phone: String, val note: String,
    val direction: String, val directionTitle: String,
    val checkpoint: Long,
    val validFrom: String, val validTo: String,
    val days: String, val timeFrom: String, val timeTo: String,
    val limitPasses: Int, val usedPasses: Int,
    val isActive: Boolean,
) {
    /**
     * True only when kind equals "black" exactly; any other value, including a different letter
     * case, gives false.
     */
    val black: Boolean get() = kind == "black"

    companion object {
        /**
         * Arguments are positional, so their order must match the constructor's; a null id,
         * checkpoint or pass counter falls back to zero, so a null limit_passes yields limitPasses
         * 0.
         */
        fun from(o: JSONObject) = GatePass(
            o.lng("id") ?: 0L, o.str("plate"), o.str("canonical"),
            o.str("kind", "white"), o.str("kind_title"),
            o.str("owner_name"), o.str("phone"), o.str("note"),
            o.str("direction", "any"), o.str("direction_title"),
            o.lng("checkpoint") ?: 0L,
            o.str("valid_from"), o.str("valid_to"),
            o.str("days"), o.str("time_from"), o.str("time_to"),
            o.int("limit_passes") ?: 0, o.int("used_passes") ?: 0,
            o.bool("is_active", true),
        )
    }
}
