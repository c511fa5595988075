/*
 * Draws short tinted messages, badges and caption-value lines. toneColors maps a Tone to a
 * ToneColors triple of tint, edge and text colour. Note and PanoBadge then paint these as the
 * background, the border and the text. InfoRow does not use tones; it only chooses the value's
 * colour and font.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

/** A short explanation or message; [kind] picks its colour, [strong] sets it in bold. */
@Composable
fun Note(text: String, kind: NoteKind = NoteKind.Plain, modifier: Modifier = Modifier, strong: Boolean = false) {
    val c = Pano.colors
    val tone = when (kind) {
        // Plain is built directly and equals the Tone.Muted triple. The other kinds reuse the
        // amber, red and green tones.
        NoteKind.Plain -> ToneColors(c.card2, c.border, c.muted)
        NoteKind.Warn -> toneColors(c, Tone.Amber)
        NoteKind.Err -> toneColors(c, Tone.Red)
        NoteKind.Ok -> toneColors(c, Tone.Green)
    }
    val shape = RoundedCornerShape(8.dp)
    Text(
        text,
        color = tone.text,
        style = if (strong) PanoType.note.copy(fontWeight = FontWeight(600)) else PanoType.note,
        modifier = modifier.fillMaxWidth().clip(shape).background(tone.tint)
            .border(1.dp, tone.edge, shape).padding(horizontal = 12.dp, vertical = 9.dp),
    )
}

/** Tint, edge and text colours of a [Tone] in the palette [c]. */
fun toneColors(c: PanoColors, tone: Tone): ToneColors = when (tone) {
    // Accent uses the tint for both fill and edge, so its border merges into the background.
    Tone.Accent -> ToneColors(c.accentTint, c.accentTint, c.accent)
    Tone.Green -> ToneColors(c.greenTint, c.greenEdge, c.green)
    Tone.Red -> ToneColors(c.redTint, c.redEdge, c.red)
    Tone.Amber -> ToneColors(c.amberTint, c.amberEdge, c.amber)
    Tone.Purple -> ToneColors(c.purpleTint, c.purpleEdge, c.purple)
    Tone.Teal -> ToneColors(c.tealTint, c.tealEdge, c.teal)
    Tone.Muted -> ToneColors(c.card2, c.border, c.muted)
}

/** A small pill with a [tone]. */
@Composable
fun PanoBadge(text: String, tone: Tone = Tone.Muted, modifier: Modifier = Modifier) {
    val t = toneColors(Pano.colors, tone)
    val shape = RoundedCornerShape(6.dp)
    Text(
        text, color = t.text, style = PanoType.badge, maxLines = 1,
        modifier = modifier.clip(shape).background(t.tint).border(1.dp, t.edge, shape)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** A caption/value line of a details card; [color] paints the value. */
@Composable
fun InfoRow(label: String, value: String, color: Color? = null, mono: Boolean = true) {
    val c = Pano.colors
    // Weights 0.42 and 0.58 split the line. For example, a 300 dp row gives 126 dp to the label
    // and 174 dp to the value.
    androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = c.muted, style = PanoType.small, modifier = Modifier.weight(0.42f))
        Text(
            value, color = color ?: c.text,
            style = if (mono) PanoType.mono12 else PanoType.small.copy(fontWeight = FontWeight(500)),
            modifier = Modifier.weight(0.58f),
        )
    }
}
