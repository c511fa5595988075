package com.dralelio.smartvision.data.api

// Отметка таймлайна.
data class Mark(
    val ts: Double,
    val kind: String,
    val title: String,
    val count: Int,
)
