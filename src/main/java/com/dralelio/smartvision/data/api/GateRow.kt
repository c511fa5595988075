package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Шлагбаум. */
data class GateRow(
    val id: Long, val name: String, val address: String,
    val account: String, val accountId: Long?,
    val mode: String, val modeTitle: String,
    /** Что режим значит сейчас. */
    val modeNow: String, val modeNowTitle: String,
    val scheduled: Boolean, val isActive: Boolean, val freeExit: Boolean,
    val cooldown: Int, val minConfidence: Double, val fuzzy: Boolean,
    val notifyBlack: Boolean, val notifyUnknown: Boolean,
    val schedule: List<GateWindow>, val cameras: List<GateCam>,
    val needDir: String, val needDirTitle: String,
    val relays: List<GateRelay>, val relayOk: Boolean, val hasRelay: Boolean,
    val today: Int, val denied: Int,
    /** По умолчанию "ok". */
    val state: String, val last: Passage?,
) {
    companion object {
        /**
         * Builds a row from one gate object. Where lng, int or dbl yield null, id, today and
         * denied fall back to 0, cooldown to 8 and minConfidence to 0.55, while accountId stays
         * null.
         */
        fun from(o: JSONObject) = GateRow(
            id = o.lng("id") ?: 0L,
            name = o.str("name"), address = o.str("address"),
            account = o.str("account"), accountId = o.lng("account_id"),
            mode = o.str("mode"), modeTitle = o.str("mode_title"),
            modeNow = o.str("mode_now"), modeNowTitle = o.str("mode_now_title"),
            scheduled = o.bool("scheduled"), isActive = o.bool("is_active", true),
            freeExit = o.bool("free_exit"),
            cooldown = o.int("cooldown") ?: 8,
            minConfidence = o.dbl("min_confidence") ?: 0.55,
            fuzzy = o.bool("fuzzy_match"),
            notifyBlack = o.bool("notify_black", true),
            notifyUnknown = o.bool("notify_unknown"),
            schedule = o.arr("schedule").objects().map {
                // Window fields stay the raw days, from and to strings, with no parsing or range
                // check here.
                GateWindow(
                    days = it.str("days"),
                    from = it.str("from"),
                    to = it.str("to"),
                )
            },
            cameras = o.arr("cameras").objects().map { GateCam.from(it) },
            needDir = o.str("need_dir"), needDirTitle = o.str("need_dir_title"),
            relays = o.arr("relays").objects().map { GateRelay.from(it) },
            relayOk = o.bool("relay_ok", true), hasRelay = o.bool("has_relay"),
            today = o.int("today") ?: 0, denied = o.int("denied") ?: 0,
            state = o.str("state", "ok"),
            last = o.obj("last")?.let {
                // last stays null when obj gives null for "last"; the "when" key lands in whenText.
                Passage(
                    plate = it.str("plate"), tone = it.str("tone"),
                    title = it.str("title"), whenText = it.str("when"),
                    ts = it.dbl("ts"),
                )
            },
        )
    }
}
