package com.dralelio.smartvision.ui.cameras

private class CamerasItemKeyAt(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
