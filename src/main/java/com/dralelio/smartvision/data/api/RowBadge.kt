package com.dralelio.smartvision.data.api

/** Бейдж строки в списке: вид и текст. */
data class RowBadge(val kind: String, val text: String)
