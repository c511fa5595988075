package com.dralelio.smartvision.data.api

/** Пункт списка выбора GPS-трекера. */
data class ChoiceTracker(val id: Long, val name: String, val phone: String, val protocol: String)
