package com.dralelio.smartvision.data.api

/** Карточка магистрали. */
data class CardTrunk(
    val id: Long,
    val name: String,
    val state: String,
    val title: String,
    val online: Boolean,
    val version: String,
    val wanIp: String,
    val streams: Int?,
    val kbit: Int?,
)
