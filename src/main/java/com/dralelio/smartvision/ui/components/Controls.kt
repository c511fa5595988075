/*
 * Supplies the app's small input and status controls, each taking its colours from Pano.colors and
 * its text styles from PanoType. ToggleRow and CheckRow keep no value of their own: a tap anywhere
 * on the line calls onChange with the negation of checked, and the caller must feed the new value
 * back in. PanoChip and PulseDot both draw status dots: PanoChip reuses StatusDot, and PulseDot
 * draws its own animated one. PanoSegmented and PanoSelect both take value-title pairs and report
 * the tapped value through onSelect; PanoSelect also remembers whether its menu is open.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** The app's switch. */
@Composable
fun PanoSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, enabled: Boolean = true) {
    val c = Pano.colors
    // A null onCheckedChange leaves the switch display-only; ToggleRow passes its onChange, so the
    // thumb and the row both report changes.
    Switch(
        checked = checked, onCheckedChange = onCheckedChange, enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = c.accent, checkedThumbColor = Color.White,
            uncheckedTrackColor = c.card2, uncheckedThumbColor = c.muted, uncheckedBorderColor = c.border2,
        ),
    )
}

/** A setting line: title, optional hint below it and a switch at the end. */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    hint: String? = null,
    enabled: Boolean = true,
) {
    val c = Pano.colors
    // The row sends onChange(!checked) but stores nothing, so the caller must update checked. For
    // example, with checked false, a tap sends true; if the caller ignores it, the next tap sends
    // true again.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .clickable(enabled = enabled, role = Role.Switch) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the texts all the width the switch leaves, so a long title wraps rather
        // than pushing the switch off the line.
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(title, color = c.text, style = PanoType.rowTitle)
            // A null, empty or whitespace-only hint draws no second line.
            if (!hint.isNullOrBlank()) Text(hint, color = c.muted, style = PanoType.rowSub)
        }
        // The switch shares the row's onChange and enabled flag, so disabling the row also
        // disables the thumb.
        PanoSwitch(checked, onChange, enabled)
    }
}

/** A check box line with a title and an optional hint. */
@Composable
fun CheckRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit, hint: String? = null) {
    val c = Pano.colors
    // This clickable has no enabled flag, so the line always reacts. The padding comes after
    // clickable, which keeps the 2 dp margin inside the touch area.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Checkbox) { onChange(!checked) }.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box reports the new value itself, just as a tap on the row sends !checked.
        Checkbox(
            checked, onChange,
            colors = CheckboxDefaults.colors(checkedColor = c.accent, uncheckedColor = c.border2),
        )
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, style = PanoType.rowTitle)
            if (!hint.isNullOrBlank()) Text(hint, color = c.muted, style = PanoType.rowSub)
        }
    }
}

/**
 * A filter or choice chip; [leading] is a small icon before the label, [online] a status dot
 * (green or muted) for a source that may be off line, which stays tappable.
 */
@Composable
fun PanoChip(
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit,
    enabled: Boolean = true,
    leading: ImageVector? = null,
    modifier: Modifier = Modifier,
    online: Boolean? = null,
) {
    val c = Pano.colors
    // A 50 percent corner radius gives round ends at any chip height.
    val shape = RoundedCornerShape(50)
    // The order matters: clip comes before background and clickable, so the fill and the ripple
    // follow the pill. A disabled chip is drawn at 45 percent opacity and ignores taps.
    Row(
        modifier.heightIn(min = 32.dp).alpha(if (enabled) 1f else 0.45f).clip(shape)
            .background(if (selected) c.accentTint else c.card2)
            .border(1.dp, if (selected) c.accent else c.border, shape)
            .clickable(enabled = enabled, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) Icon(leading, null, tint = if (selected) c.accent else c.muted, modifier = Modifier.size(14.dp))
        // A null online draws no dot, true draws a green one and false a muted one. The dot never
        // changes enabled, so an off-line source can still be picked.
        if (online != null) StatusDot(if (online) c.green else c.muted, size = 6.dp)
        Text(label, color = if (selected) c.accent else c.text, style = PanoType.chip, maxLines = 1)
    }
}

/** A solid status dot; [glow] adds a soft halo (dark palette). */
@Composable
fun StatusDot(color: Color, size: Dp = 8.dp, glow: Boolean = false) {
    Box(contentAlignment = Alignment.Center) {
        // The halo is twice the dot's size at a quarter of its opacity, and the Box centres both
        // layers. For example, an 8 dp dot gets a 16 dp halo, so glow also makes the whole element
        // larger.
        if (glow) Box(Modifier.size(size * 2).clip(CircleShape).background(color.copy(alpha = 0.25f)))
        Box(Modifier.size(size).clip(CircleShape).background(color))
    }
}

/** A status dot that pulses, for a live link; still when motion is reduced. */
@Composable
fun PulseDot(color: Color) {
    val reduced = Pano.reducedMotion
    // With reduced motion the animation runs from 1 to 1, so the transition keeps going but the
    // ring stays still. Otherwise the ring grows to 1.8 times its size over 1100 ms and then jumps
    // back.
    val pulse by rememberInfiniteTransition(label = "pulse").animateFloat(
        1f, if (reduced) 1f else 1.8f, infiniteRepeatable(tween(1100), RepeatMode.Restart), label = "pulse",
    )
    // The fixed 14 dp box keeps the pulse from moving nearby content; scale changes only the
    // drawing, so the 6 dp ring reaches about 10.8 dp on screen.
    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(14.dp)) {
        Box(Modifier.size(6.dp).scale(pulse).clip(CircleShape).background(color.copy(alpha = 0.3f)))
        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
    }
}

/** A segmented choice of a few [options] (value to title), like the language picker. */
@Composable
fun <T> PanoSegmented(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    val c = Pano.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(c.bg2)
            .border(1.dp, c.border, RoundedCornerShape(8.dp)).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Every option gets weight 1f, so all segments are equally wide whatever their titles.
        options.forEach { (value, title) ->
            val active = value == selected
            Box(
                Modifier.weight(1f).heightIn(min = 36.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (active) c.card else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(value) },
                contentAlignment = Alignment.Center,
            ) {
                Text(title, color = if (active) c.text else c.muted, style = PanoType.buttonSmall, maxLines = 1)
            }
        }
    }
}

/** A drop-down choice among [options] (value to title). */
@Composable
fun <T> PanoSelect(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit, enabled: Boolean = true) {
    val c = Pano.colors
    // Only this open flag is kept across recompositions; the selected value always comes from the
    // caller.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // The Box wraps both the field and the menu, so the drop-down opens anchored to the field.
    Box {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp).alpha(if (enabled) 1f else 0.6f).clip(shape)
                .background(c.card2).border(1.dp, c.border, shape)
                .clickable(enabled = enabled, role = Role.DropdownList) { open = true }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                options.firstOrNull { it.first == selected }?.second.orEmpty(),
                color = c.text, style = PanoType.body, maxLines = 1, modifier = Modifier.weight(1f),
            )
            Icon(PanoIcons.chev, null, tint = c.muted, modifier = Modifier.size(16.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, title) ->
                DropdownMenuItem(text = { Text(title, style = PanoType.body) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}
