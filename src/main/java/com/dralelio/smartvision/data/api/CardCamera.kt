/*
 * Holds one camera's display fields and player URLs, with status nullable.
 */
package com.dralelio.smartvision.data.api

data class CardCamera(
    val id: Long,
    val name: String,
    val title: String,
    val location: String,
    val status: String?,
    val ptz: Boolean,
    val hls: String,
    val mp4: String,
    val frame: String,
)
