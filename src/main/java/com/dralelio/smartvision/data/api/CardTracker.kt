package com.dralelio.smartvision.data.api

// ── Карточки ───────────────────────────────────────────────────────────

/** Карточка GPS-трекера. */
data class CardTracker(
    val id: Long,
    val phone: String,
    val protocol: String,
    val title: String,
    val plate: String,
    val hasVideo: Boolean,
    val online: Boolean,
    val ageSec: Double?,
    val lat: Double?,
    val lon: Double?,
    val speedKmh: Double?,
    val course: Double?,
    val alarms: String,
)
