/*
 * Holds the Telegram notification setup read from one JSON object: the tg_-prefixed link code,
 * link, bot, linked chats and own-bot and ready flags.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Telegram notifications state. */
data class TelegramState(
    val code: String,
    val link: String,
    val bot: String,          // bot @username
    val chats: List<TgChat>,
    val ownBot: Boolean,
    val ready: Boolean,
) {
    companion object {
        fun from(o: JSONObject) = TelegramState(
            o.str("tg_code"), o.str("tg_link"), o.str("tg_bot"),
            o.arr("tg_chats").objects().map {
                // Each element of the tg_chats array becomes one TgChat, and a null id falls back
                // to 0.
                TgChat(it.lng("id") ?: 0, it.str("title"), it.str("type"),
                    it.bool("is_group"))
            },
            o.bool("tg_own_bot"), o.bool("tg_ready"),
        )
    }
}
