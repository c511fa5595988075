package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.icons.PanoIcons

@Composable
internal fun LazyItemScope.EmptyReportsItem() {
    // Placeholder list item for a report with no tables, text passed through tr.
    EmptyState(tr("В отчёте нет ни одной таблицы"), icon = PanoIcons.report)
}
