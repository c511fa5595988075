package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** Шторка «Связь приборов»: состояние связи и обрывы по каждому прибору. */
@Composable
private fun UptimeSheet(vm: TrackingViewModel, onDismiss: () -> Unit) {
    val c = Pano.colors

    PanoSheet(title = tr("Связь приборов"), onDismiss = onDismiss) {
        ChipRow {
            UptimeHBucket.entries.forEach { b ->
                PanoChip(b.label, vm.uptimeBucket == b) { vm.changeUptimeBucket(b) }
            }
        }

        val s = vm.uptime
        // Null means not loaded yet, so it is checked before devices is read.
        when {
            s == null -> PanoSpinner(tr("Загрузка"))
            s.devices.isEmpty() ->
                EmptyState(tr("Приборов нет"), null, icon = PanoIcons.sat)
            else -> {
                s.devices.forEach { d ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(if (d.onlineNow) c.green else c.muted, size = 8.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(d.name, style = PanoType.rowTitle, color = c.text,
                                modifier = Modifier.weight(1f), maxLines = 1)
                            // A null percentage shows "н/д" rather than 0 %.
                            Text(
                                if (d.uptimePct == null) tr("н/д") else "${d.uptimePct.num(1)} %",
                                style = PanoType.mono12, color = c.text
                            )
                        }
                        // Шкала: каждый бакет — зелёный/красный/серый.
                        Canvas(
                            modifier = Modifier.fillMaxWidth().height(12.dp)
                                .clip(RoundedCornerShape(3.dp))
                        ) {
                            // At least 1 so the width division never divides by zero. An empty
                            // online list draws nothing anyway.
                            val n = d.online.size.coerceAtLeast(1)
                            val bw = size.width / n
                            // source may be shorter than online. A missing entry is null and is
                            // drawn as neither "gap" nor "p".
                            d.online.forEachIndexed { i, v ->
                                val src = d.source.getOrNull(i)
                                // "gap" wins over any value. A null or non-positive value draws
                                // red. Buckets marked "p" are drawn paler.
                                val col = when {
                                    // Green alpha is 0.45 + v·0.55, capped at 1. For example, v =
                                    // 0.5 gives 0.725, and v = 1 with "p" gives 0.9.
                                    src == "gap" -> c.border2
                                    (v ?: 0.0) <= 0 -> c.red.copy(alpha = if (src == "p") 0.35f else 0.8f)
                                    else -> c.green.copy(
                                        alpha = ((if (src == "p") 0.35f else 0.45f) +
                                            (v ?: 0.0).toFloat() * 0.55f).coerceAtMost(1f)
                                    )
                                }
                                // The extra 0.5 px makes neighbouring bars overlap, so fractional
                                // widths leave no hairline seams between buckets.
                                drawRect(col, topLeft = Offset(i * bw, 0f),
                                    size = Size(bw + 0.5f, size.height))
                            }
                        }
                        if (d.gaps > 0) {
                            // Splits maxGapSec into hours and leftover minutes. With whole
                            // seconds, 5430 shows as 1 h 30 min.
                            Text(
                                tr("обрывов {gaps} · самый долгий {v} ч {v2} мин",
                                    "gaps" to d.gaps,
                                    "v" to (d.maxGapSec / 3600),
                                    "v2" to (d.maxGapSec % 3600 / 60)),
                                style = PanoType.rowSub, color = c.muted
                            )
                        }
                    }
                }
                Note(tr("Бледные корзины: оценка по точкам до начала записи связи. Серые: мы не наблюдали, это не «прибор молчал»."))
            }
        }
    }
}
