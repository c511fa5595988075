package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import com.dralelio.smartvision.ui.ageLabel
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

@Composable
private fun DeviceRow(
    d: TrackerDevice,
    model: String,
    canEdit: Boolean,
    showAccount: Boolean,
    onClick: () -> Unit,
    onVideo: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = Pano.colors
    val p = d.pos
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(c.card)
            .border(1.dp, c.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Red while alarms are active, otherwise green when online and muted when offline
        StatusDot(
            when {
                // The alarm check comes first, so a device whose last position carries alarms
                // shows red even when offline. Null and empty alarm lists both count as no alarms.
                p != null && !p.alarms.isNullOrEmpty() -> c.red
                d.online -> c.green
                else -> c.muted
            },
            size = 9.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Weight lets the text column take the leftover width, so the trailing icon buttons keep
        // their size.
        Column(Modifier.weight(1f)) {
            Text(
                d.title,
                style = PanoType.rowTitle,
                color = c.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A missing position reads as 0 km/h. Speed is shown only for online devices, and
            // offline ones show the age label instead.
            val km = p?.speedKmh ?: 0.0
            val sub = buildString {
                append(model)
                // A blank plate drops its separator too, giving "model · 42 км/ч" rather than
                // "model ·  · 42 км/ч".
                if (d.plate.isNotBlank()) append(" · ${d.plate}")
                append(" · ")
                append(if (d.online) tr("{v} км/ч", "v" to num(km, 0)) else ageLabel(d.ageSec))
            }
            Text(sub, style = PanoType.mono11, color = c.muted, maxLines = 1)
            if (showAccount && d.account.isNotBlank()) {
                Text(d.account, style = PanoType.rowSub, color = c.muted)
            }
        }
        // The video button stays visible for video-capable devices but is disabled while offline.
        if (d.hasVideo) {
            PanoIconButton(
                PanoIcons.video, tr("Видео прибора"), onVideo, enabled = d.online,
            )
        }
        // Edit and delete are shown or hidden together.
        if (canEdit) {
            PanoIconButton(
                PanoIcons.edit, tr("Изменить прибор"), onEdit,
            )
            PanoIconButton(
                PanoIcons.trash, tr("Удалить прибор"), onDelete,
            )
        }
    }
}
