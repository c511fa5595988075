package com.dralelio.smartvision.ui.video

/** Maps a recorder row index to the content type given by [contentType]. */
internal class VideoWallRecorderContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Rows with equal content types can reuse each other's composition.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
