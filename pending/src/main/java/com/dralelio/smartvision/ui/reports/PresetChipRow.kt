package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dralelio.smartvision.ui.components.PanoChip

private class PresetChipRow(private val vm: ReportsViewModel) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val model = vm
        for ((preset, label) in RF.PRESETS) {
            val selected = model.preset == preset
            // Remembered per preset and model, so each chip keeps the same click lambda across
            // recompositions.
            val onClick: () -> Unit = remember(preset, model) {
                {
                    // When custom is chosen with no custom start yet, both ends are seeded from
                    // today's range; an existing customFrom is kept.
                    if (preset == "custom" && model.customFrom == null) {
                        val (from, to) = RF.presetRange("today")
                        model.customFrom = from
                        model.customTo = to
                    }
                    model.preset = preset
                }
            }
            PanoChip(label = label, selected = selected, onClick = onClick)
        }
    }
}
