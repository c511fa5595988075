/*
 * Builds a normalized object card from one JSON object. `from` reads the top-level fields, then
 * the optional nested `tracker` and `trunk` objects and the `cameras` array, into card types. The
 * `equipment` getter projects that same tracker, trunk and camera data onto Equipment types.
 * Because it is a getter and not a stored field, Equipment always reflects the card it is read
 * from.
 */
package com.dralelio.smartvision.data.api

import com.dralelio.smartvision.i18n.tr
import org.json.JSONObject

/** Карточка объекта/ТС — нормализованная модель. */
data class ObjCard(
    val id: Long, val name: String, val kind: String, val kindTitle: String,
    val code: String, val subtitle: String, val note: String, val online: Boolean,
    val lat: Double?, val lon: Double?,
    val tracker: CardTracker?, val trunk: CardTrunk?,
    val cameras: List<CardCamera>, val plates: List<String>,
    val values: JSONObject,
) {
    /**
     * A getter, so a new Equipment is built on every read. The tracker's name is its plate, or
     * its phone when the plate is blank.
     */
    val equipment: Equipment
        get() = Equipment(
            tracker = tracker?.let { t ->
                EqTracker(
                    id = t.id, name = t.plate.ifBlank { t.phone }, title = t.title,
                    online = t.online, hasVideo = t.hasVideo,
                )
            },
            trunk = trunk?.let { t ->
                EqTrunk(
                    id = t.id, name = t.name, title = t.title,
                    state = t.state, online = t.online,
                )
            },
            cameras = cameras.map { c ->
                EqCamera(
                    id = c.id, name = c.name, status = c.status, title = c.title,
                )
            },
        )

    companion object {
        // Every id goes through `lng(...) ?: 0`, so a null id becomes 0. The card, the tracker,
        // the trunk and each camera can all end up with id 0.
        fun from(o: JSONObject): ObjCard {
            // When `obj` returns null here, `let` is skipped and the card's `tracker` stays null
            // rather than becoming an empty tracker.
            val t = o.obj("tracker")
            // A null trunk object likewise leaves the card's `trunk` as null.
            val tm = o.obj("trunk")
            // `values` falls back to a new empty JSONObject, so the card never holds null there.
            // Among the camera fields, only `status` is read with `strOrNull` and can stay null.
            // The JSON key `stream` is stored in `hls`.
            return ObjCard(
                id = o.lng("id") ?: 0, name = o.str("name"),
                kind = o.str("kind"), kindTitle = o.str("kind_title"),
                code = o.str("code"), subtitle = o.str("subtitle"),
                note = o.str("note"), online = o.bool("online"),
                lat = o.dbl("lat"), lon = o.dbl("lon"),
                tracker = t?.let {
                    // The tracker's title passes the `tr`-localized label as the second argument
                    // of `str`. Its coordinates, speed, course and age come from `dbl` unchanged.
                    CardTracker(
                        id = it.lng("id") ?: 0, phone = it.str("phone"),
                        protocol = it.str("protocol"),
                        title = it.str("title", tr("Прибор")),
                        plate = it.str("plate"), hasVideo = it.bool("has_video"),
                        online = it.bool("online"), ageSec = it.dbl("age_sec"),
                        lat = it.dbl("lat"), lon = it.dbl("lon"),
                        speedKmh = it.dbl("speed_kmh"), course = it.dbl("course"),
                        alarms = it.str("alarms"),
                    )
                },
                trunk = tm?.let {
                    // The trunk title gets its own `tr`-localized label in the same way. `streams`
                    // and `kbit` are read with `int`, not `dbl`.
                    CardTrunk(
                        id = it.lng("id") ?: 0, name = it.str("name"),
                        state = it.str("state"), title = it.str("title", tr("Транк")),
                        online = it.bool("online"), version = it.str("version"),
                        wanIp = it.str("wan_ip"), streams = it.int("streams"),
                        kbit = it.int("kbit"),
                    )
                },
                cameras = o.arr("cameras").objects().map { c ->
                    CardCamera(
                        id = c.lng("id") ?: 0, name = c.str("name"),
                        title = c.str("title", tr("Камера")),
                        location = c.str("location"), status = c.strOrNull("status"),
                        ptz = c.bool("ptz"), hls = c.str("stream"),
                        mp4 = c.str("mp4"), frame = c.str("frame"),
                    )
                },
                plates = o.arr("plates").strings(),
                values = o.obj("values") ?: JSONObject(),
            )
        }
    }
}
