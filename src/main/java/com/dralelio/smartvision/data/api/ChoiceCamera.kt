package com.dralelio.smartvision.data.api

// ── Снимки выбора ──────────────────────────────────────────────────────

/** Пункт списка выбора камеры. */
data class ChoiceCamera(val id: Long, val name: String, val location: String)
