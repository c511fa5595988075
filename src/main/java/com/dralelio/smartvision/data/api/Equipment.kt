/*
 * Builds an Equipment value from an optional JSON object, mapping the nested tracker, trunk and
 * camera entries into typed records with the obj, arr, objects and field-reading helpers.
 */
package com.dralelio.smartvision.data.api

import com.dralelio.smartvision.i18n.tr
import org.json.JSONObject

/** Equipment: tracker, trunk and cameras. Missing JSON fields fall back to defaults. */
data class Equipment(
    val tracker: EqTracker?,
    val trunk: EqTrunk?,
    val cameras: List<EqCamera>
) {
    /**
     * True only when no tracker, no trunk and no cameras were read, as for a null source.
     */
    val isEmpty: Boolean get() = tracker == null && trunk == null && cameras.isEmpty()

    companion object {
        fun from(o: JSONObject?): Equipment {
            // A null object gives an empty Equipment.
            if (o == null) return Equipment(null, null, emptyList())
            val trackerJson = obj(o, "tracker")
            val trunkJson = obj(o, "trunk")
            return Equipment(
                tracker = trackerJson?.let { EqTracker(lng(it, "id") ?: 0, str(it, "name"),
                    str(it, "title", tr("Прибор")), bool(it, "online"), bool(it, "has_video")) },
                trunk = trunkJson?.let { EqTrunk(lng(it, "id") ?: 0, str(it, "name"),
                    str(it, "title", tr("Транк")), str(it, "state"), bool(it, "online")) },
                cameras = objects(arr(o, "cameras")).map {
                    // A missing id becomes 0, and status is read with strOrNull, so it can be
                    // null.
                    EqCamera(lng(it, "id") ?: 0, str(it, "name"), strOrNull(it, "status"),
                        str(it, "title", tr("Камера")))
                }
            )
        }
    }
}
