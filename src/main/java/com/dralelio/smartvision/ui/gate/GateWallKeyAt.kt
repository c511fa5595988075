package com.dralelio.smartvision.ui.gate

// Maps an item index to the key of the item at that index.
class GateWallKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
