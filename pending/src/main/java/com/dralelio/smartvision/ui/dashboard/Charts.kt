/*
 * Draws small dashboard charts from pre-bucketed numbers: a latency line with a shaded area
 * beneath it, a two-part status ring, per-camera SLA bars, downtime count bars and a centered
 * placeholder text. Each composable stands alone and keeps no state; callers pass lists already
 * lined up by bucket or by camera index. Colors come from the AC theme and text uses the mono
 * font. The Canvas charts scale their values to the current draw size, so they fit whatever size
 * the modifier gives them.
 */
package com.dralelio.smartvision.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.ui.components.mono
import com.dralelio.smartvision.ui.theme.AC

/** Per-bucket latency samples; null = no samples in that bucket. */
@Composable
fun LatencyLine(values: List<Double?>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val n = values.size
        // Each value keeps its original bucket index, so null gaps do not shift points left: [5,
        // null, 20] becomes [(0,5), (2,20)], and the line joins bucket 0 straight to bucket 2.
        val present = values.mapIndexedNotNull { i, v -> v?.let { i to it } }
        if (present.isEmpty()) return@Canvas
        // The floor of 10 stops tiny latencies from filling the full height: with a peak of 4, the
        // scale is 10 and 4 is drawn at 40% height.
        val max = present.maxOf { it.second }.coerceAtLeast(10.0)
        // A single bucket would divide by zero here, so it is pinned to the left edge; with n = 5,
        // bucket 2 lands at half width.
        fun x(i: Int) = if (n <= 1) 0f else i.toFloat() / (n - 1) * size.width
        // Canvas y grows downward, so the scaled value is subtracted from the height; a value
        // equal to max sits at the top edge.
        fun y(v: Double) = (size.height - (v / max * size.height)).toFloat()

        val linePath = Path()
        present.forEachIndexed { idx, (i, v) ->
            val px = x(i); val py = y(v)
            if (idx == 0) linePath.moveTo(px, py) else linePath.lineTo(px, py)
        }
        // The line is closed down to the bottom edge at the last and first present x, forming the
        // area under the curve.
        val fillPath = Path().apply {
            addPath(linePath)
            lineTo(x(present.last().first), size.height)
            lineTo(x(present.first().first), size.height)
            close()
        }
        // The fill is painted before the stroke so the line stays on top.
        drawPath(fillPath, AC.accent.copy(alpha = 0.12f))
        drawPath(linePath, AC.accent, style = Stroke(width = 2.dp.toPx()))
    }
}

/** Covered (green) vs. down (red) donut. */
@Composable
fun StatusDonut(covered: Int, down: Int, modifier: Modifier = Modifier) {
    // The floor of 1 avoids dividing by zero when both counts are 0; in that case only the
    // background ring is drawn.
    val total = (covered + down).coerceAtLeast(1)
    Canvas(modifier) {
        val stroke = 18.dp.toPx()
        // The stroke width is subtracted so that half of the stroke on each side still fits inside
        // the canvas.
        val diameter = kotlin.math.min(size.width, size.height) - stroke
        val topLeft = Offset((size.width - diameter) / 2, (size.height - diameter) / 2)
        val arcSize = Size(diameter, diameter)
        drawArc(AC.border, -90f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
        // Example: covered 3, down 1 gives total 4, a 270° green arc from the top, then red
        // starting at 180° and sweeping 90°.
        val greenSweep = 360f * covered / total
        if (covered > 0) drawArc(AC.green, -90f, greenSweep, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
        if (down > 0) drawArc(AC.red, -90f + greenSweep, 360f * down / total, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}

/** Colored bar per camera, length = SLA %, scaled between 85–100%. */
@Composable
fun SlaByCamera(
    names: List<String>, slas: List<Double>, targets: List<Double>,
    modifier: Modifier = Modifier
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        names.forEachIndexed { i, name ->
            val v = slas[i]; val ok = v >= targets.getOrElse(i) { 99.5 }
            // Maps 85% to an empty bar and 100% to a full one: 92.5% gives 0.5, and values outside
            // the range are clamped.
            val frac = ((v - 85.0) / 15.0).coerceIn(0.0, 1.0).toFloat()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    name, color = AC.text, fontFamily = mono, fontSize = 11.sp,
                    maxLines = 1,
                    modifier = Modifier.width(84.dp)
                )
                Box(
                    Modifier.weight(1f).height(14.dp)
                        .clip(RoundedCornerShape(4.dp)).background(AC.bg)
                        .border(1.dp, AC.border, RoundedCornerShape(4.dp))
                ) {
                    Box(
                        Modifier.fillMaxWidth(frac).fillMaxHeight()
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (ok) AC.green.copy(alpha = 0.55f) else AC.red.copy(alpha = 0.55f))
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    "$v%", color = if (ok) AC.green else AC.red, fontFamily = mono,
                    fontSize = 11.sp, modifier = Modifier.width(54.dp)
                )
            }
        }
    }
}

/** Downtime event count per bucket - small red bars. */
@Composable
fun DowntimeBars(values: List<Int>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val n = values.size
        if (n == 0) return@Canvas
        // The floor of 3 keeps a lone event from drawing a full-height bar: a peak of 1 draws at
        // one third height.
        val max = (values.maxOrNull() ?: 0).coerceAtLeast(3)
        val gap = 2.dp.toPx()
        // n bars share the width left after n-1 gaps, and each bar is at least 1px wide.
        val barW = ((size.width - (n - 1) * gap) / n).coerceAtLeast(1f)
        values.forEachIndexed { i, v ->
            if (v <= 0) return@forEachIndexed
            val h = (v.toFloat() / max) * size.height
            drawRoundRect(
                AC.red.copy(alpha = 0.5f),
                topLeft = Offset(i * (barW + gap), size.height - h),
                size = Size(barW, h),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(
                    2f, 2f
                )
            )
        }
    }
}

/** Centered "no data" placeholder matching the chart area's size. */
@Composable
fun EmptyChart(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = AC.muted, fontFamily = mono, fontSize = 12.sp)
    }
}
