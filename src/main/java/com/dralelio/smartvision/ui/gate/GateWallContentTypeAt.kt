package com.dralelio.smartvision.ui.gate

// Maps an item index to the content type of the item at that index.
class GateWallContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
