/*
 * Draws a compact report line chart with Compose, or shows a note instead when no dataset has a
 * single non-null value. Only the datasets that have values are kept. One ChartScale built from
 * them supplies the time range, the value ticks and the mappings that both the Canvas and the
 * readout rely on. A tap or a horizontal drag stores the cursor as a fraction of the plot width in
 * the shared `hover` state. The readout row above the canvas and the cursor line inside it both
 * turn that fraction back into a time and look up each series' nearest point. Colors go by index
 * among the kept series, so lines, readout dots and legend always match.
 */
package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/**
 * Six theme colors; callers index with i % size, so a seventh series reuses the accent color.
 */
fun chartPalette(c: PanoColors): List<Color> = listOf(c.accent, c.green, c.amber, c.red, c.purple, c.teal)

/**
 * A value within 1e-9 of a whole number is printed with no decimals, and anything else with one:
 * 3.0000000001 goes to fmtNum(v, 0), while 2.5 goes to fmtNum(v, 1).
 */
fun chartValue(v: Double): String =
    if (abs(v - round(v)) < 1e-9) RF.fmtNum(v, 0) else RF.fmtNum(v, 1)

/**
 * ts is in seconds and is scaled to the milliseconds Date expects, then truncated, so 1.5 becomes
 * 1500 ms. A new formatter is built on every call, with US locale and the JVM default time zone.
 */
private fun fmtTime(pattern: String, ts: Double): String =
    SimpleDateFormat(pattern, Locale.US).format(Date((ts * 1000).toLong()))

/**
 * Мини-график отчёта на Compose Canvas.
 *
 * Серии без единого значения не рисуются; цвет серии — из [chartPalette]
 * по её индексу среди показанных серий.
 */
@Composable
fun ReportChart(chart: RChart, modifier: Modifier = Modifier) {
    val c = Pano.colors
    // Keyed on chart, so filtering reruns only for a new chart; a dataset is kept if any point has
    // a non-null value.
    val series = remember(chart) { chart.datasets.filter { it.points.any { p -> p.second != null } } }
    if (series.isEmpty()) {
        Note(chart.empty ?: tr("Нет данных за период"), modifier = modifier)
        return
    }
    val palette = chartPalette(c)
    // The scale is built only from the kept series, so datasets with no values never stretch the
    // axes.
    val scale = remember(series) { ChartScale.of(series) }
    val measurer = rememberTextMeasurer()
    // Holds a 0..1 fraction of the plot width, not a timestamp, and resets to null when the chart
    // changes.
    var hover by remember(chart) { mutableStateOf<Double?>(null) }
    // A blank unit gives an empty suffix; otherwise a leading space is added, so "kg" becomes "
    // kg".
    val unitSuffix = chart.unit.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
    // A span of up to 86,400 seconds (one day) shows only the time; longer spans also show day and
    // month.
    val timeFmt = if (scale.x1 - scale.x0 <= 86_400) "HH:mm" else "dd.MM HH:mm"
    val axis = PanoType.cellLabel.copy(color = c.muted)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = modifier) {
        // Значения под курсором выводятся над графиком, в строке с минимальной высотой.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.fillMaxWidth().heightIn(min = 34.dp),
        ) {
            // A local copy lets the null check smart-cast the delegated state.
            val hoverT = hover
            if (hoverT == null) {
                Text(
                    tr("Коснитесь графика, чтобы увидеть значения"),
                    style = PanoType.rowSub,
                    color = c.muted,
                )
            } else {
                Text(
                    fmtTime("dd.MM.yyyy HH:mm:ss", scale.tAt(hoverT)),
                    style = PanoType.mono11,
                    color = c.text,
                )
                series.forEachIndexed { i, ds ->
                    val nearest = ChartScale.nearest(ds, scale.tAt(hoverT))
                    // Falls back to the no-data text when there is no nearest point or its value
                    // is null.
                    val value = nearest?.second?.let { "${chartValue(it)}$unitSuffix" } ?: tr("нет данных")
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        StatusDot(color = palette[i % palette.size], size = 7.dp)
                        Text("${ds.label}: $value", style = PanoType.rowSub, color = c.text,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .semantics { contentDescription = tr("График: {title}", "title" to chart.title) }
                // Касание и горизонтальное перетаскивание ставят курсор: доля ширины области графика.
                .pointerInput(scale) {
                    // These margins must equal the 44 dp and 8 dp used when drawing, or the cursor
                    // drifts from the plot. Example: a width of 400 px gives a plot of 348 px, so
                    // x = 218 maps to 174/348 = 0.5, and touches inside the margins clamp to 0 or
                    // 1.
                    val marginL = 44.dp.toPx()
                    val marginR = 8.dp.toPx()
                    fun frac(x: Float): Double = ((x - marginL) / (size.width - marginL - marginR))
                        .toDouble().coerceIn(0.0, 1.0)
                    // Each detector suspends for its own gesture, so tap and drag live in separate
                    // pointerInput blocks, both restarted when the scale changes.
                    detectTapGestures(onTap = { hover = frac(it.x) })
                }
                .pointerInput(scale) {
                    val marginL = 44.dp.toPx()
                    val marginR = 8.dp.toPx()
                    fun frac(x: Float): Double = ((x - marginL) / (size.width - marginL - marginR))
                        .toDouble().coerceIn(0.0, 1.0)
                    // Consuming the change keeps enclosing scroll containers from also acting on
                    // the horizontal drag.
                    detectHorizontalDragGestures(onDragStart = { hover = frac(it.x) }) { change, _ ->
                        change.consume()
                        hover = frac(change.position.x)
                    }
                },
        ) {
            val marginL = 44.dp.toPx()
            val marginR = 8.dp.toPx()
            val marginT = 6.dp.toPx()
            val marginB = 18.dp.toPx()
            val plotW = size.width - marginL - marginR
            val plotH = size.height - marginT - marginB
            // A canvas too small to hold the margins draws nothing.
            if (plotW <= 0 || plotH <= 0) return@Canvas

            fun px(tt: Double) = marginL + (scale.fx(tt) * plotW).toFloat()
            // Canvas y grows downward, so fy is inverted: a fraction of 1 lands at marginT, the
            // top of the plot.
            fun py(vv: Double) = marginT + ((1 - scale.fy(vv)) * plotH).toFloat()

            for (v in scale.ticks) {
                val y = py(v)
                drawLine(color = c.grid, start = Offset(marginL, y), end = Offset(marginL + plotW, y), strokeWidth = 1f)
                val label = measurer.measure(RF.fmtNum(v, scale.dec), axis)
                drawText(
                    label,
                    topLeft = Offset((marginL - 6.dp.toPx() - label.size.width).coerceAtLeast(0f), y - label.size.height / 2f),
                )
            }
            // Four time labels at 0, 1/3, 2/3 and 1 of the span: the first is left-aligned, the
            // last right-aligned and the middle two centered, so the ends stay inside the canvas.
            for (i in 0..3) {
                val t = scale.x0 + (scale.x1 - scale.x0) * i / 3.0
                val label = measurer.measure(fmtTime(timeFmt, t), axis)
                val x = when (i) {
                    0 -> marginL
                    3 -> marginL + plotW * i / 3f - label.size.width
                    else -> marginL + plotW * i / 3f - label.size.width / 2f
                }
                drawText(label, topLeft = Offset(x, marginT + plotH + 3.dp.toPx()))
            }

            series.forEachIndexed { i, ds ->
                val color = palette[i % palette.size]
                val lineStroke = 1.5.dp.toPx()
                val dotR = 1.8.dp.toPx()
                // Пустое значение рвёт линию; одиночная точка между разрывами рисуется кружком.
                var run = 0
                var lastX = 0f
                var lastY = 0f
                val path = Path()
                for ((t, v) in ds.points) {
                    if (v == null) {
                        // A lone point between gaps has no segment to stroke, so it gets a dot.
                        if (run == 1) drawCircle(color, radius = dotR, center = Offset(lastX, lastY))
                        run = 0
                        continue
                    }
                    val x = px(t)
                    val y = py(v)
                    if (run > 0) path.lineTo(x, y) else path.moveTo(x, y)
                    lastX = x
                    lastY = y
                    run++
                }
                // Covers a lone point at the very end of the data, which no null follows.
                if (run == 1) drawCircle(color, radius = dotR, center = Offset(lastX, lastY))
                drawPath(path, color, style = Stroke(lineStroke))
            }

            hover?.let { tt ->
                val cx = marginL + (plotW * tt).toFloat()
                drawLine(color = c.muted, start = Offset(cx, marginT), end = Offset(cx, marginT + plotH), strokeWidth = 1.dp.toPx())
                val tAt = scale.tAt(tt)
                series.forEachIndexed { i, ds ->
                    val nearest = ChartScale.nearest(ds, tAt)
                    val v = nearest?.second
                    if (nearest != null && v != null) {
                        drawCircle(palette[i % palette.size], radius = 3.5.dp.toPx(), center = Offset(px(nearest.first), py(v)))
                    }
                }
            }
        }

        // The legend appears when more than one series is kept or when some datasets were dropped,
        // so the dropped count can be reported.
        if (series.size > 1 || chart.datasets.size > 1) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                series.forEachIndexed { i, ds ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        StatusDot(color = palette[i % palette.size], size = 8.dp)
                        Text(ds.label, style = PanoType.rowSub, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Number of datasets left out for having no values at all.
                val fewer = chart.datasets.size - series.size
                if (fewer > 0) {
                    Text(tr("Ещё {silent} без этого показания", "silent" to fewer), style = PanoType.rowSub, color = c.muted)
                }
            }
        }
    }
}
