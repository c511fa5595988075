/*
 * Draws the gate wall's filter chip row and keeps it bound to the view model's filter value.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.PanoChip

// Chip filter row.
class GateWallChipItem(private val vm: GateWallViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        ChipRow {
            // Each pair gives a key and a label; a chip shows selected while vm.filter equals its
            // key, and a click stores that key.
            FILTERS.forEach { (k, l) ->
                PanoChip(l, vm.filter == k, { vm.filter = k })
            }
        }
    }
}
