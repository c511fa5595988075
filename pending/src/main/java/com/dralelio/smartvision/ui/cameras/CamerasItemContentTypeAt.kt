package com.dralelio.smartvision.ui.cameras

private class CamerasItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the element at index, then applies contentType to it.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
