package com.dralelio.smartvision.data.api

/** Чат/группа Telegram. */
data class TgChat(val id: Long, val title: String, val type: String, val isGroup: Boolean)
