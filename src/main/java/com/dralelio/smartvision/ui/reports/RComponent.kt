package com.dralelio.smartvision.ui.reports

/** Компонент отчёта с ключом и заголовком, например [RChart]. */
sealed interface RComponent { val key: String; val title: String }
