package com.dralelio.smartvision.ui.reports

/** One row of a rendered report table. */
data class RLine(
    val kind: Kind,
    val text: String = "",
    val sub: String = "",
    val row: Map<String, Any?>? = null,
    val n: Int = 0,
    val label: String = "",
    val groupId: Long? = null,
    val hasRows: Boolean = false,
    val device: String = "",
) { enum class Kind { GROUP, DAY, DATA, TOTAL, EMPTY } }
