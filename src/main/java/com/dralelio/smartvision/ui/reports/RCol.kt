package com.dralelio.smartvision.ui.reports

/** Колонка таблицы: ключ, заголовок, формат, агрегат (или null). */
data class RCol(val key: String, val title: String, val fmt: String, val agg: String? = null)
