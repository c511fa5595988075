/*
 * Two stateless button composables that take their colours from Pano.colors. PanoButton maps its
 * variant to a fill, edge and ink triple, sizes itself by small, and lays out a spinner or icon
 * followed by the text in a centred row. PanoIconButton is a fixed round box around one tinted
 * icon. Clicks go straight to onClick.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * The app's button. [small] is the compact height used in rows and headers; while [loading] it
 * shows a spinner and takes no clicks.
 */
@Composable
fun PanoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: BtnVariant = BtnVariant.Primary,
    small: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    fullWidth: Boolean = false,
    loading: Boolean = false,
) {
    val c = Pano.colors
    // Fill, edge and ink per variant.
    val (fill, edge, ink) = when (variant) {
        BtnVariant.Primary -> Triple(c.accent, c.accent, Color.White)
        BtnVariant.Outline -> Triple(Color.Transparent, c.border2, c.text)
        BtnVariant.Danger -> Triple(c.redTint, c.redEdge, c.red)
        BtnVariant.Ghost -> Triple(Color.Transparent, Color.Transparent, c.muted)
        BtnVariant.Tinted -> Triple(c.accentTint, c.accentTint, c.accent)
        BtnVariant.Success -> Triple(c.green, c.green, Color.White)
    }
    // The same shape clips the background and draws the border, so the fill and the 1dp edge share
    // the 7dp or 9dp corners.
    val shape = RoundedCornerShape(if (small) 7.dp else 9.dp)
    // Modifier order matters here. alpha dims everything drawn after it, so a disabled button
    // keeps its layout at half opacity. clip comes before background so the fill is rounded.
    // padding comes last, so the clickable area and ripple cover the padding too.
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (small) 32.dp else 44.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(shape)
            .background(fill)
            .border(1.dp, edge, shape)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (small) 10.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, the spinner replaces the icon and the clickable above already refuses
        // clicks. The text is still drawn, so a loading button keeps its label.
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = ink, strokeWidth = 2.dp)
        } else if (icon != null) {
            Icon(icon, contentDescription = null, tint = ink, modifier = Modifier.size(if (small) 14.dp else 16.dp))
        }
        // An empty text adds no child, so the spinner or icon stands alone with no spacing after
        // it.
        if (text.isNotEmpty()) {
            Text(text, color = ink, maxLines = 1, style = if (small) PanoType.buttonSmall else PanoType.button)
        }
    }
}

/** A round icon-only button; [tint] defaults to the muted ink. */
@Composable
fun PanoIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = Color.Unspecified,
    size: androidx.compose.ui.unit.Dp = 40.dp,
    iconSize: androidx.compose.ui.unit.Dp = 20.dp,
) {
    val c = Pano.colors
    // RoundedCornerShape(50) means 50 percent, which makes a circle at the square size. A disabled
    // icon button dims to 0.4, fainter than PanoButton's 0.5.
    androidx.compose.foundation.layout.Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(50))
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Color.Unspecified is the sign that no tint was given and falls back to muted. Any other
        // colour is used as passed.
        Icon(
            icon, contentDescription,
            tint = if (tint == Color.Unspecified) c.muted else tint,
            modifier = Modifier.size(iconSize),
        )
    }
}
