/*
 * Draws a period's state band from a Timeline, with background bar, coloured state segments, event
 * ticks, a cursor line and five axis labels, and shows a state legend and a cursor caption below
 * it. Every time-to-pixel mapping goes through timeToX using the same from and span, and taps and
 * drags map the touch x back to a time with the same span and pass it to onSeek. The composable
 * keeps no cursor state of its own, so the cursor moves only when the caller passes a new cursorMs
 * back in.
 */
package com.dralelio.smartvision.ui.objects

import android.graphics.Paint
import android.graphics.Typeface

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.data.api.Timeline
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.ddMMhhmm
import com.dralelio.smartvision.ui.hhmm
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * Unknown state strings fall back to border2, so they look the same as "nodata".
 */
fun PanoColors.stateColor(state: String): Color = when (state) {
    "move" -> green; "idle" -> amber; "park" -> muted; "offline" -> red; "nodata" -> border2
    else -> border2
}
/**
 * Only "alarm" and "geofence" get their own colours, and every other kind is drawn teal.
 */
fun PanoColors.markColor(kind: String): Color = when (kind) {
    "alarm" -> red; "geofence" -> purple; else -> teal
}

/**
 * Полоса состояний за период: сегменты состояний, метки событий
 * (тревоги / геозоны) и текущая позиция курсора. Сегмент отрисован
 * на его временном интервале. Тап/перетаскивание переносит
 * курсор через [onSeek].
 * [stateTitles] — подписи состояний в легенде.
 */
@Composable
fun TimelineBand(
    tl: Timeline,
    cursorMs: Double?,
    stateTitles: Map<String, String>,
    onSeek: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Pano.colors
    val haptic = LocalHapticFeedback.current
    // The floor of 1 keeps span positive, so timeToX and the seek math never divide by zero or
    // invert when to is not after from. For example, from equal to to gives span 1.
    val span = (tl.to - tl.from).coerceAtLeast(1.0)
    val longPeriod = span > 172_800.0   // > 2 суток → подписи оси с датой, не только временем

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .semantics {
                    contentDescription = tr(
                        "Шкала состояний за период. Касание переносит карту в выбранный момент.",
                    )
                }
                .pointerInput(tl) {
                    // Both detectors are keyed on tl, so they restart when the timeline changes
                    // and their lambdas pick up the new from and span.
                    detectTapGestures { pos ->
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        // A touch at x=100 on a 400 px wide band gives frac 0.25 and seeks to from
                        // plus a quarter of span. Touches outside the band are clamped to its
                        // edges.
                        val frac = (pos.x / size.width.toFloat()).coerceIn(0f, 1f)
                        onSeek(tl.from + span * frac)
                    }
                }
                .pointerInput(tl) {
                    // Drags use the absolute pointer position and ignore the drag delta, so every
                    // move event seeks without haptic feedback.
                    detectDragGestures { change, _ ->
                        val frac = (change.position.x / size.width.toFloat()).coerceIn(0f, 1f)
                        onSeek(tl.from + span * frac)
                    }
                },
        ) {
            val w = size.width
            val topPad = 6.dp.toPx()
            val barH = 20.dp.toPx()
            // The bar starts 13dp below topPad, which leaves room for the event ticks that run
            // from topPad to 2dp above the bar.
            val barY = topPad + 13.dp.toPx()

            // фон полосы периода
            drawRoundRect(c.card2, topLeft = Offset(0f, barY), size = Size(w, barH),
                cornerRadius = CornerRadius(4.dp.toPx()))

            // сегменты состояний — фактический интервал на шкале
            tl.spans.forEach { s ->
                val x0 = timeToX(tl, span, w, s.t0)
                // Very short intervals still get at least 1 px. For example, x0 of 50.2 and x1 of
                // 50.4 become a segment 1 px wide.
                val x1 = timeToX(tl, span, w, s.t1).coerceAtLeast(x0 + 1f)
                drawRect(c.stateColor(s.state), topLeft = Offset(x0, barY), size = Size(x1 - x0, barH))
            }

            // метки событий
            tl.marks.forEach { m ->
                val x = timeToX(tl, span, w, m.ts)
                // Ticks sit only above the bar and do not overlap the state segments.
                drawLine(c.markColor(m.kind), start = Offset(x, topPad), end = Offset(x, barY - 2.dp.toPx()), strokeWidth = 2.dp.toPx())
            }

            // текущая позиция курсора
            cursorMs?.let { cm ->
                val cx = timeToX(tl, span, w, cm)
                // Unlike the event ticks, the cursor crosses the whole bar and ends 2dp below it.
                drawLine(c.accent, start = Offset(cx, topPad), end = Offset(cx, barY + barH + 2.dp.toPx()), strokeWidth = 2.dp.toPx())
            }

            // подписи оси (дата появляется на длинных периодах)
            drawContext.canvas.nativeCanvas.apply {
                // A new Paint is built on each draw pass, with colour and size taken from the
                // current theme and density.
                val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = c.muted.toArgb(); textSize = 9.dp.toPx(); typeface = Typeface.MONOSPACE
                }
                val yl = barY + barH + 12.dp.toPx()
                // 5 меток равномерно по периоду (края + 3 деления)
                repeat(5) { i ->
                    val mt = tl.from + span * i / 4.0
                    // On long periods only the first five characters of the ddMMhhmm output are
                    // kept for each label.
                    val txt = if (longPeriod) ddMMhhmm(mt).take(5) else hhmm(mt)
                    val tw = lp.measureText(txt)
                    // Each label is centred on its tick, then clamped inside the canvas. For i=0,
                    // x of minus half the text width becomes 0, and for i=4 the label ends flush
                    // at the right edge.
                    val x = (w * i / 4f - tw / 2f).coerceIn(0f, w - tw)
                    drawText(txt, x, yl, lp)
                }
            }
        }
        // легенда состояний
        if (tl.states.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                tl.states.forEach { st ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(c.stateColor(st), 8.dp)
                        Spacer(Modifier.width(4.dp))
                        // A state that has no entry in stateTitles shows its raw key.
                        Text(stateTitles[st] ?: st, color = c.muted, maxLines = 1, style = PanoType.rowSub)
                    }
                }
            }
        }
        // подпись момента курсора
        cursorMs?.let {
            // The caption follows the same long-period rule as the axis, but it uses the full
            // ddMMhhmm text without truncation.
            Text(tr("Карта на {v}", "v" to (if (longPeriod) ddMMhhmm(it) else hhmm(it))), color = c.accent, style = PanoType.mono12)
        }
    }
}

/** Время → координата X; значения вне [from, to] прижимаются к краям полосы. */
private fun timeToX(tl: Timeline, span: Double, w: Float, t: Double): Float =
    (((t - tl.from) / span * w).toFloat()).coerceIn(0f, w)
