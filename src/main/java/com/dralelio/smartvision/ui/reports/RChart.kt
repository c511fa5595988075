package com.dralelio.smartvision.ui.reports

/** Линейный график: одна ось Y (unit), несколько серий. */
data class RChart(
    override val key: String,
    override val title: String,
    val unit: String = "",
    val datasets: List<RSeries>,
    /** Почему данных нет. */
    val empty: String? = null,
) : RComponent
