package com.dralelio.smartvision.ui.video

/** Maps a recorder row index to the key given by [key]. */
internal class VideoWallRecorderKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The key comes from the element, not the index, so reordered rows keep their state.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
