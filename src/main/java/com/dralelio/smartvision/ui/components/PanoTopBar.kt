/*
 * A stateless header. It is a column under the status-bar inset that holds a row with the optional
 * back button, a title column and the actions, and an optional divider below. Title and subtitle
 * are each cut to one line with an ellipsis.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * A screen's header under the status bar: back arrow when [onBack] is given, title and subtitle,
 * then [actions]. [elevated] draws the edge once the content scrolls under it; [large] is the
 * bigger title of a section's root.
 */
@Composable
fun PanoTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    elevated: Boolean = false,
    large: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = Pano.colors
    // The background is set before the inset padding, so the bar's colour also fills behind the
    // status bar.
    Column(Modifier.fillMaxWidth().background(c.bg).windowInsetsPadding(WindowInsets.statusBars)) {
        // With a back button the start padding shrinks to 4dp, because the 40dp icon button
        // already centres its arrow inside its own box.
        Row(
            Modifier.fillMaxWidth().heightIn(min = if (large) 60.dp else 52.dp)
                .padding(start = if (onBack != null) 4.dp else 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) PanoIconButton(PanoIcons.back, tr("Назад"), onBack, tint = c.text)
            // weight(1f) gives the titles all the width left by the back button and the actions.
            // This keeps the actions at the end and makes long titles ellipsize instead of pushing
            // the actions off.
            Column(Modifier.weight(1f)) {
                Text(
                    title, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = if (large) PanoType.screenTitle else PanoType.sheetTitle,
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, color = c.muted, style = PanoType.headerSub, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            actions()
        }
        // The divider is drawn only when elevated. Callers derive that from their scroll position,
        // so the edge appears once content slides under the bar.
        if (elevated) HorizontalDivider(color = c.border)
    }
}
