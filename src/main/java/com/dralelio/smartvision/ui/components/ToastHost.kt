/*
 * ToastHost collects the Toasts list as state and draws one tappable note per entry in a column
 * padded up by bottomClearance. Toasts owns the list. ToastHost only removes entries, through
 * Toasts.dismiss, either on a tap or when that toast's timer ends.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.delay

/** Shows [Toasts] above [bottomClearance]; each goes away on a tap or after a few seconds. */
@Composable
fun ToastHost(bottomClearance: Dp, modifier: Modifier = Modifier) {
    val c = Pano.colors
    val items by Toasts.items.collectAsState()
    Column(
        modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = bottomClearance),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each entry starts a timer keyed by its id: 6 s for errors, 3.5 s otherwise. If the toast
        // is tapped away first, it leaves the composition and its timer is cancelled.
        items.forEach { t ->
            LaunchedEffect(t.id) {
                delay(if (t.error) 6_000 else 3_500)
                Toasts.dismiss(t.id)
            }
            // Error wins over ok, so a toast flagged as both is red; a toast with neither flag
            // gets the muted tone.
            val tone = toneColors(c, if (t.error) Tone.Red else if (t.ok) Tone.Green else Tone.Muted)
            val shape = RoundedCornerShape(10.dp)
            // The tone's tint is painted over the pop colour, and the tone's edge is drawn on the
            // same 10dp shape.
            Text(
                t.text, color = c.text, style = PanoType.note,
                modifier = Modifier.fillMaxWidth().clip(shape).background(c.pop).background(tone.tint)
                    .border(1.dp, tone.edge, shape).clickable { Toasts.dismiss(t.id) }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            )
        }
    }
}
