/*
 * Renders the downtime and SLA analytics screen from the state that DashboardViewModel exposes:
 * me, data, chart and loadError. A lifecycle-bound effect runs refreshLoop, and the layout
 * recomposes from whatever that loop leaves in the model. Under a top bar, a scrolling column
 * shows a KPI grid, period chips, Canvas charts drawn by the private helpers below, per-camera SLA
 * bars, an online/offline donut and the latest downtimes. data gates the whole body, while chart
 * is checked on its own, so the charts can show their empty state while KPIs are present.
 */
package com.dralelio.smartvision.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.components.*
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlin.math.max
import kotlin.math.min

/** Пресеты окна аналитики. */
internal val PERIODS = listOf(
    "1m" to tr("1 мин"),
    "1h" to tr("1 ч"),
    "24h" to tr("24 ч"),
    "7d" to tr("7 дн"),
    "30d" to tr("30 дн"),
)

/**
 * Аналитика простоев (SLA): сводные KPI, графики простоев и задержек, SLA по камерам,
 * состояние онлайн/офлайн и список последних простоев.
 */
@Composable
fun DashboardScreen(
    onAccount: () -> Unit,
    model: DashboardViewModel = viewModel(),
) {
    val colors = Pano.colors
    val scroll = rememberScrollState() // от прокрутки зависит вид заголовка
    val me = model.me
    val lifecycleOwner = LocalLifecycleOwner.current
    // обновление данных идёт, только пока экран как минимум в состоянии STARTED
    LaunchedEffect(lifecycleOwner) {
        // The effect is keyed on lifecycleOwner, so a new owner restarts it. repeatOnLifecycle
        // cancels refreshLoop when the screen drops below STARTED and launches it again on return.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { refreshLoop(model) }
    }
    Column(Modifier.fillMaxSize()) {
        // The subtitle is built from two optional parts, with nulls dropped and the rest joined by
        // " · ". For example, a non-superuser with no accountName and no roleTitle gets an empty
        // subtitle. The bar becomes elevated once the column has scrolled more than 4 px.
        PanoTopBar(
            tr("Аналитика"),
            listOfNotNull(me.accountName ?: if (me.isSuperuser) tr("все аккаунты") else null, if (me.isSuperuser) tr("администратор") else me.roleTitle).joinToString(" · "),
            elevated = scroll.value > 4,
        ) {
            LiveBadge()
            // The manual check button is shown only to users with canEdit.
            if (me.canEdit) PanoIconButton(PanoIcons.refresh, tr("Проверить камеры сейчас"), onClick = { model.checkNow() }, tint = colors.text)
            PanoIconButton(PanoIcons.user, tr("Аккаунт"), onClick = onAccount, tint = colors.text)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The warning is placed before the null check, so it appears both over the spinner and
            // over data from an earlier successful load.
            model.loadError?.let { Note(it, NoteKind.Warn) }
            val data = model.data
            if (data == null) {
                PanoSpinner(tr("Загрузка аналитики"))
                // This exits only the scrolling column's content, so the top bar and its buttons
                // stay usable while loading.
                return@Column
            }
            // SLA colour bands: 99 and above is green, 95 up to 99 is amber, and below 95 is red.
            // For example, 97.5 shows amber.
            val slaOk = data.overallSla >= 99
            val slaWarn = data.overallSla >= 95
            AdaptiveGrid(
                listOf(
                    Triple(tr("Всего камер"), data.total.toString(), KpiEdge.Accent),
                    Triple(tr("Онлайн"), data.online.toString(), KpiEdge.Green),
                    Triple(tr("Офлайн"), data.offline.toString(), KpiEdge.Red),
                    Triple("SLA", "${num(data.overallSla, 2)} %", (if (slaOk) KpiEdge.Green else if (slaWarn) KpiEdge.Amber else KpiEdge.Red)),
                    Triple(tr("SLA выполнен"), "${data.slaMetCount}/${data.total}", KpiEdge.Teal),
                    Triple(tr("Окно SLA"), tr("{slaWindowHours} ч", "slaWindowHours" to data.slaWindowHours), KpiEdge.Amber),
                ),
                KpiCell,
            )
            // выбор окна аналитики
            ChipRow { PeriodChips(model) }

            // A downtime chart made only of zeros counts as empty, and so does a latency chart
            // made only of nulls.
            val chart = model.chart
            PanoCard(title = tr("Простои")) {
                if (chart != null && chart.downtime.any { it != 0 }) DowntimeBars(chart.downtime, Modifier.fillMaxWidth().height(120.dp))
                else EmptyChart(tr("Простоев нет"))
            }
            PanoCard(title = tr("Задержка, мс")) {
                if (chart != null && chart.latency.any { it != null }) LatencyLine(chart.latency, Modifier.fillMaxWidth().height(120.dp))
                else EmptyChart(tr("Нет данных"))
            }

            PanoCard(title = tr("SLA по камерам")) {
                // For an empty list the placeholder is shown and the forEach that follows emits
                // nothing.
                if (data.cameras.isEmpty()) Text(tr("Камер нет"), color = colors.muted, style = PanoType.small)
                data.cameras.forEach { SlaBar(it.name, it.slaPct, it.slaThreshold) }
            }

            PanoCard(title = tr("Состояние")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusDonut(data.online, data.offline, Modifier.size(110.dp))
                    Spacer(Modifier.width(16.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Legend(colors.green, tr("Онлайн {online}", "online" to data.online))
                        Legend(colors.red, tr("Офлайн {offline}", "offline" to data.offline))
                    }
                }
            }

            PanoCard(title = tr("Последние простои")) {
                if (data.recentDowntime.isEmpty()) Text(tr("Простоев не было"), color = colors.muted, style = PanoType.small)
                // Only the first 12 entries are shown, in the order the model supplies them.
                data.recentDowntime.take(12).forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(colors.red, 7.dp)
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(d.name, color = colors.text, style = PanoType.rowTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            if (d.location.isNotBlank()) Text(d.location, color = colors.muted, style = PanoType.rowSub, maxLines = 1)
                        }
                        Text(isoLocal(d.time), color = colors.muted, style = PanoType.mono11)
                    }
                }
            }
        }
    }
}

@Composable
private fun Legend(color: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(color, 10.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Pano.colors.text, style = PanoType.mono12)
    }
}

@Composable
private fun EmptyChart(text: String) {
    Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Pano.colors.muted, style = PanoType.mono12)
    }
}

/** Столбики простоев по интервалам. */
@Composable
private fun DowntimeBars(vals: List<Int>, modifier: Modifier) {
    val colors = Pano.colors
    // описание графика для экранного чтеца
    val cd = Modifier.semantics { contentDescription = tr("Простои: максимум {v}", "v" to (vals.maxOrNull() ?: 0)) }
    Canvas(modifier.then(cd)) {
        val n = vals.size
        if (n == 0) return@Canvas
        // The scale has a floor of 3, so small counts don't fill the whole height. With values [1,
        // 0, 2], maxV is 3 and the bar for 2 is two-thirds high.
        val maxV = max(vals.maxOrNull() ?: 0, 3)
        val gap = 2.dp.toPx()
        // Width after the gaps is split evenly among the bars. With width 300 px, 11 bars and a 4
        // px gap, each bar is 260/11 ≈ 23.6 px. The 1 px floor can push very many bars past the
        // right edge.
        val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(1f)
        for (g in 0 until 5) { // сетка
            // Five lines, at 0, 1/4, 1/2, 3/4 and the full height.
            val gy = size.height * g / 4f
            drawLine(colors.grid, Offset(0f, gy), Offset(size.width, gy), strokeWidth = 1f)
        }
        vals.forEachIndexed { i, v ->
            if (v <= 0) return@forEachIndexed
            val h = (v.toFloat() / maxV) * size.height
            drawRoundRect(
                color = colors.red.copy(alpha = 0.6f),
                topLeft = Offset(i * (barW + gap), size.height - h),
                size = Size(barW, h),
                cornerRadius = CornerRadius(2f, 2f),
            )
        }
    }
}

/** Линия задержки по точкам; пропуски (null) разрывают линию. */
@Composable
private fun LatencyLine(vals: List<Double?>, modifier: Modifier) {
    val colors = Pano.colors
    Canvas(modifier) {
        val n = vals.size
        // Indices are kept so that the scale can ignore nulls. The actual drawing below still
        // walks the full list.
        val pts = vals.mapIndexedNotNull { i, v -> v?.let { i to it } }
        if (pts.isEmpty()) return@Canvas
        // A 10 ms floor keeps low latencies from looking large. With a peak of 4, the scale is 10
        // and the line reaches 40% of the height.
        val maxV = max(pts.maxOf { it.second }, 10.0)
        for (g in 0 until 5) { // сетка
            val gy = size.height * g / 4f
            drawLine(colors.grid, Offset(0f, gy), Offset(size.width, gy), strokeWidth = 1f)
        }
        // x is spaced over the full list length, nulls included, so gaps keep each point at its
        // own time slot. A one-element list is drawn at x = 0.
        fun px(i: Int) = if (n <= 1) 0f else i.toFloat() / (n - 1) * size.width
        // Canvas y grows downward, so the value is subtracted from the height.
        fun py(v: Double) = (size.height - (v / maxV) * size.height).toFloat()
        val path = Path()
        var started = false
        vals.forEachIndexed { i, v ->
            if (v == null) {
                // Resetting started makes the next point use moveTo and begin a new subpath. For
                // [5, null, 7, 8], the 5 stands alone and draws no visible line; only the 7 to 8
                // segment shows.
                started = false
                return@forEachIndexed
            }
            if (!started) path.moveTo(px(i), py(v)) else path.lineTo(px(i), py(v))
            started = true
        }
        drawPath(path, colors.accent, style = Stroke(1.5.dp.toPx()))
    }
}

@Composable
private fun StatusDonut(online: Int, offline: Int, modifier: Modifier) {
    val colors = Pano.colors
    // The floor of 1 avoids dividing by zero when both counts are 0. In that case only the grey
    // track ring is drawn.
    val total = max(online + offline, 1)
    Canvas(modifier) {
        val stroke = 16.dp.toPx()
        // The stroke is centred on the arc path, so the diameter is reduced by one stroke width to
        // keep the ring inside the canvas.
        val d = min(size.width, size.height) - stroke
        val tl = Offset((size.width - d) / 2f, (size.height - d) / 2f)
        val sz = Size(d, d)
        drawArc(colors.border, -90f, 360f, false, tl, sz, style = Stroke(stroke))
        val onlineSweep = 360f * online / total
        if (online > 0) drawArc(colors.green, -90f, onlineSweep, false, tl, sz, style = Stroke(stroke, cap = StrokeCap.Butt))
        // The offline arc starts where the online arc ends. With 3 online and 1 offline, green
        // sweeps 270° from the top and red covers the last 90°.
        if (offline > 0) drawArc(colors.red, -90f + onlineSweep, 360f * offline / total, false, tl, sz, style = Stroke(stroke, cap = StrokeCap.Butt))
    }
}

@Composable
private fun SlaBar(name: String, sla: Double, threshold: Double) {
    val colors = Pano.colors
    val ok = sla >= threshold
    // The bar maps 85–100% onto 0–1, so 92.5 fills half and anything at or below 85 shows an empty
    // track. The colour depends on the per-camera threshold, not on the bar length.
    val pct = ((sla - 85.0) / 15.0).coerceIn(0.0, 1.0).toFloat()
    val tone = if (ok) colors.green else colors.red
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 96 dp name width and the fixed 60 dp value width keep bars aligned across
        // rows.
        Text(name, modifier = Modifier.width(96.dp), color = colors.text, style = PanoType.mono11, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Box(Modifier.weight(1f).height(12.dp).clip(RoundedCornerShape(4.dp)).background(colors.card2).border(1.dp, colors.border, RoundedCornerShape(4.dp))) {
            Box(Modifier.fillMaxWidth(pct).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(tone.copy(alpha = 0.6f)))
        }
        Spacer(Modifier.width(8.dp))
        Text("${num(sla, 2)} %", modifier = Modifier.width(60.dp), color = tone, style = PanoType.mono11)
    }
}
