/*
 * Shows a pulsing green dot next to the word LIVE. The dot comes from PulseDot, so it stays still
 * when reduced motion is on.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** A pulsing "LIVE" mark for a screen whose figures refresh on their own. */
@Composable
fun LiveBadge() {
    val c = Pano.colors
    Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        PulseDot(c.green)
        // The word is a fixed literal and does not go through tr.
        Text("LIVE", color = c.green, style = PanoType.badge)
    }
}
