/*
 * Holds a report template's id, name, description, built-in flag and spec text.
 */
package com.dralelio.smartvision.ui.reports

data class RTemplate(
    val id: String,
    val name: String,
    val description: String,
    val builtin: Boolean,
    val spec: String,
)
