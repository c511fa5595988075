package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.TelemetryMeta
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import org.json.JSONObject
import java.util.Locale

// Extra telemetry section of the tracking screen: a toggle that lists the sensor
// values of the current telemetry, grouped by the group key of their labels.

@Composable
private fun ExtraTelemetry(`object`: JSONObject?, model: TrackingViewModel) {
    val meta = model.meta ?: return
    if (`object` == null || `object`.length() == 0) return
    var open = remember { mutableStateOf(false) }
    val c = Pano.colors
    val keys = `object`.keys().asSequence().toList()
    val rows =
        keys.mapNotNull { key ->
            val lab = meta.labels[key] ?: return@mapNotNull null
            val group = lab.getOrNull(0) ?: ""
            val label = lab.getOrNull(1) ?: key
            val unit = lab.getOrNull(2).orEmpty()
            val kind = lab.getOrNull(3).orEmpty()
            val v = `object`.opt(key)
            if (v == null || v == JSONObject.NULL) return@mapNotNull null
            val shown =
                when {
                    // The value is divided by 1000 and shown with one decimal, so 12345 is
                    // formatted from 12.345.
                    kind == "mv" && v is Number ->
                        tr("{v} В", "v" to num(v.toDouble() / 1000.0, 1))
                    // Bit i of the value picks entry i of meta.bits[key], and null entries are
                    // skipped; 5 (bits 0 and 2) lists entries 0 and 2. If no named bit is set, the
                    // "none" text is shown.
                    kind == "bits" && v is Number ->
                        (meta.bits[key] ?: emptyList()).withIndex()
                            .filter { it.value != null && ((v.toLong() shr it.index) and 1L) == 1L }
                            .joinToString(", ") { it.value!! }
                            .ifBlank { tr("нет") }
                    kind == "round1" && v is Number -> num(v.toDouble(), 1) + (if (unit.isBlank()) "" else " $unit")
                    kind == "round2" && v is Number -> num(v.toDouble(), 2) + (if (unit.isBlank()) "" else " $unit")
                    // Whole numbers show no decimals and others show two, so 3.0 gives "3" and
                    // 3.25 gives "3.25".
                    v is Number -> num(v.toDouble(), if (v.toDouble() % 1.0 == 0.0) 0 else 2) + (if (unit.isBlank()) "" else " $unit")
                    v is Boolean -> if (v) tr("да") else tr("нет")
                    v is String -> v
                    else -> return@mapNotNull null
                }
            Triple(group, label, shown)
        }
    // Nothing is drawn when no value can be shown.
    if (rows.isEmpty()) return
    Text(
        if (open.value) tr("Скрыть показания датчиков") else tr("Показания датчиков ({n})", "n" to rows.size),
        modifier =
            Modifier.clickable {
                open.value = !open.value
            }.padding(vertical = 4.dp),
        color = c.accent,
        style = PanoType.buttonSmall,
    )
    if (open.value) {
        val groups = meta.groups.toMap()
        // groupBy keeps groups in first-seen key order.
        val grouped = rows.groupBy { it.first }
        for ((grp, list) in grouped) {
            Text(
                (groups[grp] ?: grp).uppercase(Locale.ROOT),
                color = c.muted,
                style = PanoType.label,
            )
            list.forEach { (_, lbl, shown) ->
                Row {
                    Text(
                        lbl,
                        modifier = Modifier.weight(1f),
                        color = c.muted,
                        style = PanoType.small,
                    )
                    Text(shown, color = c.text, style = PanoType.mono12)
                }
            }
        }
    }
}
