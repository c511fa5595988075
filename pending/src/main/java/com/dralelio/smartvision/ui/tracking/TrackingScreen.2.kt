/*
 * Renders tracker telemetry as compact Compose tiles and rows. Cells lays label/value pairs out
 * two per row using CellTile, and WideCell gives a single pair a full-width row. ExtraTelemetry
 * reads a device's extra JSON object and drops a fixed set of keys plus any key that ObjectRules
 * flags as noise. It shows the remaining keys through ExtraRow, then lists each entry of the
 * adda_connectors array with a status dot, resolving connector ids to names through the view
 * model's module labels.
 */
package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trn
import com.dralelio.smartvision.ui.ageLabel
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.objects.ObjectRules
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import org.json.JSONObject
import java.util.Locale

@Composable
private fun Cells(list: List<Pair<String, String>>) {
    Column {
        list.chunked(2).forEach { row ->
            Row {
                row.forEach { (label, value) -> CellTile(label, value, Modifier.weight(1f)) }
                // A one-item last row gets a spacer of equal weight, so its tile keeps half the
                // width instead of stretching; five pairs, for example, give rows of 2, 2 and 1.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun CellTile(label: String, value: String, modifier: Modifier) {
    val colors = Pano.colors
    Column(
        modifier = modifier
            .padding(2.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colors.surfaceRaised)
            .padding(8.dp),
    ) {
        // The value is drawn above its label, and both are single-line with ellipsis so tiles in a
        // row keep the same height.
        Text(value, style = PanoType.mono12, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(label, style = PanoType.mono10, color = colors.dim, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun WideCell(label: String, value: String) {
    val colors = Pano.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(2.dp).clip(RoundedCornerShape(4.dp))
            .background(colors.surfaceRaised).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The value takes the leftover width and is ellipsized, while the label on the right keeps
        // its natural width.
        Text(value, style = PanoType.mono12, color = colors.text, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(label, style = PanoType.mono10, color = colors.dim)
    }
}

@Composable
private fun ExtraTelemetry(extra: JSONObject, model: TrackingViewModel) {
    // These keys are excluded from the generic key/value rows below.
    val known = setOf("devId", "power_voltage", "power_status", "dev_state", "gsm_lac", "gsm_cell")
    data class Connector(val name: String, val dot: String, val sub: String?)
    // A labelled connector shows its name, with the id as a secondary line.
    val connectors = extra.optJSONArray("adda_connectors")?.let { arr ->
        val labels = model.moduleLabels()
        (0 until arr.length()).mapNotNull { i ->
            val c = arr.optJSONObject(i) ?: return@mapNotNull null
            // A missing dev_id falls back to 0, which is then looked up in the labels like any
            // other id; array entries that are not JSON objects are skipped by mapNotNull.
            val id = c.optLong("dev_id", 0L)
            val name = labels[id]
            // With a label, id 42 named "Door" shows "Door" with "ID 42" as the second line;
            // without one, the name is "ID 42" and sub is null, so no second line is drawn.
            Connector(
                name = name ?: "ID $id",
                dot = c.optString("senser_state"),
                sub = name?.let { "ID $id" },
            )
        }
    }.orEmpty()
    val extras = extra.keys().asSequence()
        .filter { it !in known }
        .map { it to extra.opt(it) }
        // Keys flagged as noise are not shown.
        .filterNot { (key, _) -> ObjectRules.noiseExtra(key) }
        .toList()
    // Nothing is emitted when both lists are empty, so no padded empty column appears.
    if (connectors.isEmpty() && extras.isEmpty()) return
    val colors = Pano.colors
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        // Generic extra rows come first, followed by the connectors.
        extras.forEach { (key, v) -> ExtraRow(key, v) }
        connectors.forEach { c ->
            Row(modifier = Modifier.padding(vertical = 1.dp)) {
                // The dot is green only when senser_state is exactly the string "1"; any other
                // value uses the border color.
                Text("●", style = PanoType.mono10, color = if (c.dot == "1") colors.green else colors.border, modifier = Modifier.width(16.dp))
                Text(c.name, style = PanoType.mono11, color = colors.muted, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (c.sub != null) Text(c.sub, style = PanoType.mono10, color = colors.dim)
            }
        }
    }
}
