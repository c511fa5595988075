package com.dralelio.smartvision.data.api

/**
 * Lite projection of a reference camera, used to title live/video cards.
 */
data class EqCamera(val id: Long, val name: String, val status: String?, val title: String)
