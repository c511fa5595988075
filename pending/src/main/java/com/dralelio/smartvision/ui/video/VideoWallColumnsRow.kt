package com.dralelio.smartvision.ui.video

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

/** The grid-density picker; keeps the remembered column count in sync with preferences. */
@Composable
private fun LazyGridItemScope.VideoWallColumnsRow(
    colors: PanoColors,
    preferences: SharedPreferences,
    cols: MutableIntState,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("СЕТКА"), color = colors.muted, style = PanoType.label)
        // Only 1 to 3 columns are offered, so every value stored here stays in that range.
        for (n in 1..3) {
            val label = "$n×"
            // The state is set first so the grid redraws at once. apply() writes in the background
            // and reports no failure. The key must match the one the count is read from.
            PanoChip(label, selected = cols.intValue == n, onClick = {
                cols.intValue = n
                preferences.edit().putInt("video.grid", n).apply()
            })
        }
    }
}
