/*
 * Renders the history period picker as a chip row: one chip per period, the one equal to vm.period
 * marked selected, and a tap hands that period to vm.choosePeriod.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.PanoChip

class ObjectCardPeriodsContent(
    private val boot: Bootstrap?,
    private val vm: ObjectCardViewModel,
) {
    /** Период истории как ряд chip-переключателей. */
    @Composable
    fun RowScope.Content() {
        ChipRow(Modifier.widthIn(max = 260.dp)) {
            // Falls back to the four built-in periods when boot or its objectPeriods is null.
            val periods = boot?.objectPeriods ?: listOf("1h", "6h", "24h", "7d")
            periods.forEach { p -> PanoChip(ObjectRules.periodTitle(p), vm.period == p, { vm.choosePeriod(p) }) }
        }
    }
}
