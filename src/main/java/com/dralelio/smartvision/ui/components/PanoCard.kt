/*
 * Three layout helpers for lists and forms. PanoCard draws a rounded, bordered container whose
 * padding and spacing come from padded and compact, with an optional caption row first. EmptyState
 * centres an icon, a title and an optional message. ChipRow lays chips in a row that scrolls
 * sideways; its scroll position is the only state held here.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * A card with an optional caption and a [trailing] control on the caption's line. [padded] false
 * lets rows run to the edges; [compact] tightens the padding for list rows.
 */
@Composable
fun PanoCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    padded: Boolean = true,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Pano.colors
    val shape = RoundedCornerShape(12.dp)
    // Padding is 0dp whenever padded is false, whatever compact says; otherwise it is 10dp when
    // compact and 14dp when not. Gaps between children are 6dp compact or 10dp.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.card)
            .border(1.dp, c.border, shape)
            .padding(if (!padded) 0.dp else if (compact) 10.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
    ) {
        // The caption row appears when either a title or a trailing control is given. With only a
        // trailing control, the weighted empty Text still fills the width and pushes the control
        // to the right edge.
        if (title != null || trailing != null) {
            Row(
                Modifier.fillMaxWidth().padding(if (padded) 0.dp else 14.dp).padding(bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title.orEmpty().uppercase(), color = c.muted, style = PanoType.cardTitle, modifier = Modifier.weight(1f))
                trailing?.invoke()
            }
        }
        content()
    }
}

/** A centred empty-list message with an optional icon and explanation. */
@Composable
fun EmptyState(title: String, message: String? = null, icon: ImageVector? = null) {
    val c = Pano.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (icon != null) Icon(icon, null, tint = c.muted, modifier = Modifier.padding(bottom = 4.dp))
        Text(title, color = c.text, style = PanoType.rowTitle)
        // isNullOrBlank also skips a message of only spaces, and the smart cast lets Text take
        // message as non-null.
        if (!message.isNullOrBlank()) {
            Text(message, color = c.muted, style = PanoType.note, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        }
    }
}

/** A row of chips that scrolls sideways when it does not fit. */
@Composable
fun ChipRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // rememberScrollState keeps the horizontal offset across recompositions of the row.
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        // The spacer gets the usual 6dp gap after the last chip plus its own 2dp width, leaving a
        // small margin at the scroll end.
        Spacer(Modifier.padding(end = 2.dp))
    }
}
