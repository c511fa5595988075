package com.dralelio.smartvision.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

// A single tab of the navigation shell: icon, label, selected and emphasised
// colours, and an optional status badge.
@Composable
private fun TabItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    emphasized: Boolean,
    badge: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = Pano.colors
    // Emphasis takes precedence over selection, so an emphasised tab that is also selected keeps
    // the light tint instead of the solid accent pill.
    val bg = when {
        emphasized -> colors.accentTint
        selected -> colors.accent
        else -> Color.Transparent
    }
    // White is used only on the solid accent background; the tint and transparent backgrounds take
    // coloured icons.
    val iconTint = when {
        emphasized -> colors.accent
        selected -> Color.White
        else -> colors.muted
    }
    val labelColor = when {
        selected -> colors.accent
        emphasized -> colors.accent
        else -> colors.muted
    }
    Column(
        modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics {
                // `this.` is required because the `selected` parameter shadows the semantics
                // property; the right side is the parameter.
                this.selected = selected
                // The tab is announced by its label, which is why the icon below has a null
                // description and is not read twice.
                contentDescription = label
            }
            .padding(top = 6.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // The icon is 22dp plus 10dp padding on each side, so 42dp; the 44dp minimum widens
            // the pill slightly.
            Box(
                Modifier
                    .widthIn(min = 44.dp)
                    .height(28.dp)
                    .clip(CircleShape)
                    .background(bg)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = iconTint,
                )
            }
            // Status dot at the tile's top-right corner: red when suspended, amber during grace.
            if (badge == "suspended" || badge == "grace") {
                // The outer surface-coloured circle leaves a 2dp ring around a 10dp coloured dot,
                // separating it from the pill. The dot sits 4dp outside the pill's top-right
                // corner. Any other badge value shows no dot.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 4.dp, y = (-4).dp)
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(colors.surface)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(if (badge == "suspended") colors.red else colors.amber),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("!", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight(600))
                }
            }
        }
        Text(
            label,
            style = PanoType.tab.copy(
                fontWeight = if (selected || emphasized) FontWeight(600) else FontWeight(400),
            ),
            color = labelColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
