/*
 * Draws key-figure tiles and arranges them in a grid that fits the width. KpiTile turns a KpiEdge
 * into a palette colour for its left stripe. AdaptiveGrid works out from the width it measures how
 * many equal columns fit, then passes each item a weighted modifier.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** A key figure: caption over a large value, with a coloured [edge] stripe on its left. */
@Composable
fun KpiTile(label: String, value: String, modifier: Modifier = Modifier, edge: KpiEdge = KpiEdge.None) {
    val c = Pano.colors
    // As an expression, this when must cover every KpiEdge case, so a new edge fails to compile
    // until a branch is added here.
    val stripe = when (edge) {
        KpiEdge.None -> c.border
        KpiEdge.Accent -> c.accent
        KpiEdge.Green -> c.green
        KpiEdge.Red -> c.red
        KpiEdge.Amber -> c.amber
        KpiEdge.Purple -> c.purple
        KpiEdge.Teal -> c.teal
    }
    val shape = RoundedCornerShape(12.dp)
    // IntrinsicSize.Min sizes the row to its text column, so the fillMaxHeight stripe matches the
    // tile's height instead of stretching.
    Row(modifier.height(IntrinsicSize.Min).clip(shape).background(c.card).border(1.dp, c.border, shape)) {
        Spacer(Modifier.width(3.dp).fillMaxHeight().background(stripe))
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label.uppercase(), color = c.muted, style = PanoType.kpiLabel, maxLines = 1)
            Text(value, color = c.text, style = PanoType.kpiValue, maxLines = 1)
        }
    }
}

/** Lays [items] out in rows of as many equal columns as fit (at least 150 dp each). */
@Composable
fun <T> AdaptiveGrid(items: List<T>, content: @Composable (T, Modifier) -> Unit) {
    BoxWithConstraints {
        // Columns are the floor of width over 150 dp, but never fewer than 1. For example, 360 dp
        // gives 2 and 100 dp gives 1.
        val cols = (maxWidth / 150.dp).toInt().coerceAtLeast(1)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked cuts the list into rows of cols items, and only the last row can be shorter.
            items.chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { content(it, Modifier.weight(1f)) }
                    // Spacers fill out the last row so its items keep full-row widths. For
                    // example, 5 items in 2 columns end with one item and one spacer.
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
