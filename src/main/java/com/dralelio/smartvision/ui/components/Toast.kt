/*
 * Holds one notification: a unique id, its message and its error or success flags.
 */
package com.dralelio.smartvision.ui.components

data class Toast(val id: Long, val text: String, val error: Boolean, val ok: Boolean)
