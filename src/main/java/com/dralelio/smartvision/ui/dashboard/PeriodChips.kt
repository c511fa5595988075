/*
 * Draws a chip for each PERIODS entry, highlights the model's current period, and on click asks
 * the model to choose that period.
 */
package com.dralelio.smartvision.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dralelio.smartvision.ui.components.PanoChip

@Composable
fun RowScope.PeriodChips(model: DashboardViewModel) {
    PERIODS.forEach { period ->
        val (id, label) = period
        // Keyed on model and id, so recompositions reuse the same click lambda.
        val onSelect = remember(model, id) { { model.choosePeriod(id) } }
        PanoChip(label, selected = model.period == id, onClick = onSelect)
    }
}
