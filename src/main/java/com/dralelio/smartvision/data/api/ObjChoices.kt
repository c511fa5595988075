/*
 * Parses the trackers, trunks and cameras offered for selection from one JSON object, each list
 * from its own array.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Доступные приборы/транки/камеры для выбора. */
data class ObjChoices(
    val trackers: List<ChoiceTracker>,
    val trunks: List<ChoiceTrunk>,
    val cameras: List<ChoiceCamera>,
) {
    companion object {
        fun from(o: JSONObject): ObjChoices = ObjChoices(
            trackers = o.arr("trackers").objects().map {
                // Constructor arguments are positional, so they must match the order of
                // ChoiceTracker's parameters. A null id becomes 0, as in the trunk and camera
                // entries.
                ChoiceTracker(it.lng("id") ?: 0, it.str("name"), it.str("phone"), it.str("protocol"))
            },
            trunks = o.arr("trunks").objects().map {
                ChoiceTrunk(it.lng("id") ?: 0, it.str("name"), it.str("state"))
            },
            cameras = o.arr("cameras").objects().map {
                ChoiceCamera(it.lng("id") ?: 0, it.str("name"), it.str("location"))
            },
        )
    }
}
