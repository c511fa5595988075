/*
 * Describes one report table component: its key, title, columns, options and row groups; the
 * description and options default to empty.
 */
package com.dralelio.smartvision.ui.reports

data class RTable(
    override val key: String,
    override val title: String,
    val desc: String = "",
    val columns: List<RCol>,
    val opts: Map<String, Any?> = emptyMap(),
    val groups: List<RGroup>,
) : RComponent
