/*
 * Draws three period chips, each pairing a key sent to the view model with its label. A chip shows
 * as selected when its key equals vm.uptimePeriod, and clicking it calls loadUptime with that key.
 */
package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoChip

internal class UptimePeriodChips(
    private val vm: TrackingViewModel,
) {

    @Composable operator fun invoke(receiver: RowScope) {
        val periods = listOf("24h" to tr("24 ч"), "7d" to tr("7 дн"), "30d" to tr("30 дн"))
        for ((p, label) in periods) {
            // The highlighted chip changes only when vm.uptimePeriod changes.
            PanoChip(label, vm.uptimePeriod == p, { vm.loadUptime(p) })
        }
    }
}
