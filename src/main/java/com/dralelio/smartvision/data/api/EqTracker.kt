/*
 * Holds one tracker's id, name, title, online flag and video availability.
 */
package com.dralelio.smartvision.data.api

data class EqTracker(
    val id: Long,
    val name: String,
    val title: String,
    val online: Boolean,
    val hasVideo: Boolean,
)
