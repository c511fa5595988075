package com.dralelio.smartvision.ui.reports

/** Группа таблицы: заголовок, подзаголовок и собственные строки. */
data class RGroup(
    val title: String, val sub: String = "", val id: Long? = null,
    val rows: List<Map<String, Any?>> = emptyList(),
    val empty: String? = null,
    val note: String? = null,
)
