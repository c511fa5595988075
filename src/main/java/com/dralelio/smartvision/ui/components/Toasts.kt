/*
 * Holds a shared, observable list of at most three toasts: show and its error/ok shortcuts append
 * a new one, and dismiss removes one by id.
 */
package com.dralelio.smartvision.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Toasts {
    private var seq = 0L
    private val _items = MutableStateFlow<List<Toast>>(emptyList())
    val items: StateFlow<List<Toast>> = _items

    fun show(text: String, error: Boolean = false, ok: Boolean = false) {
        if (text.isBlank()) return
        // Ids start at 1 and grow with each call, so dismiss removes just one toast.
        val toast = Toast(++seq, text, error, ok)
        // Keep only the 3 most recent.
        _items.value = (_items.value + toast).takeLast(3)
    }

    fun error(text: String) = show(text, error = true)
    fun ok(text: String) = show(text, ok = true)

    fun dismiss(id: Long) {
        _items.value = _items.value.filterNot { it.id == id }
    }
}
