package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.GateCam
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.flag
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.launch

/**
 * Pairs of wire value and label. The list is built once, so `tr` runs once for these labels and
 * not on every recomposition.
 */
private val DIRECTIONS = listOf("in" to tr("Въезд"), "out" to tr("Выезд"))

@Composable
private fun CamerasCard(vm: GateCardViewModel, card: GateCard) {
    val c = Pano.colors
    val scope = rememberCoroutineScope()
    var attaching by remember { mutableStateOf(false) }
    var toDetach by remember { mutableStateOf<GateCam?>(null) }

    // Each change sends a patch with one field, launched in this composable's scope.
    fun update(cam: GateCam, patch: Map<String, Any>) = scope.launch { vm.updateCamera(cam, patch) }

    PanoCard(title = tr("Камеры"), trailing = {
        PanoButton(tr("Камера"), onClick = { attaching = true }, variant = BtnVariant.Tinted, icon = PanoIcons.Plus)
    }) {
        if (card.cameras.isEmpty()) {
            Note(
                tr("Камеры не привязаны. Камера КПП это обычная камера аккаунта: кадр для распознавания берётся у сервера, " +
                    "своего потока к площадке пост не открывает.")
            )
        }
        card.cameras.forEach { cam ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            cam.name,
                            style = PanoType.rowTitle,
                            color = c.text,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (cam.location.isNotBlank()) {
                            Text(cam.location, style = PanoType.rowSub, color = c.muted, maxLines = 1)
                        }
                    }
                    if (!cam.isActive) PanoBadge(tr("выкл"), tone = Tone.Muted)
                    PanoIconButton(
                        PanoIcons.Trash,
                        tr("Отвязать камеру"),
                        { toDetach = cam },
                        tint = c.red,
                    )
                }
                PanoSegmented(
                    DIRECTIONS,
                    cam.direction,
                    { dir -> update(cam, mapOf("direction" to dir)) },
                )
                // The relay picker appears only with two or more relays; with zero or one there is
                // nothing to choose.
                if (card.relays.size > 1) {
                    PanoSelect(
                        listOf<Pair<Long?, String>>(null to tr("Реле поста по умолчанию")) +
                            card.relays.map { it.id to it.name },
                        cam.relayId,
                        onChange = { update(cam, mapOf("relay_id" to (it?.toString() ?: ""))) },
                    )
                }
                cam.diag?.let { d ->
                    DiagLine(d.asked, d.got, d.delivery, d.avgMs, d.plates, d.rejected)
                }
                ToggleRow(
                    tr("Распознавать с этой камеры"),
                    cam.isActive,
                    { update(cam, mapOf("is_active" to flag(it))) },
                )
            }
        }
    }

    if (attaching) {
        // К посту привязывается камера аккаунта, ещё не привязанная ни к одному посту.
        val free = vm.accountCameras.filter { it.id !in vm.boundCameraIds }
        // These `remember` calls sit inside `if (attaching)`, so closing the sheet discards them
        // and each opening starts over from the first free camera. With no free camera this is
        // null and the bind button stays disabled.
        var camId by remember { mutableStateOf(free.firstOrNull()?.id) }
        var dir by remember {
            // The post's `needDir` is the default direction when it is set and not blank;
            // otherwise "in".
            mutableStateOf(card.row.needDir.takeUnless { it.isNullOrBlank() } ?: "in")
        }
        PanoSheet(
            title = tr("Привязать камеру"),
            onDismiss = { attaching = false },
            footer = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PanoButton(tr("Отмена"), onClick = { attaching = false }, variant = BtnVariant.Ghost, modifier = Modifier.weight(1f))
                    PanoButton(
                        tr("Привязать"),
                        onClick = {
                            val id = camId ?: return@PanoButton
                            vm.bindCamera(scope, id, dir) { attaching = false }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = camId != null,
                    )
                }
            },
        ) {
            if (free.isEmpty()) {
                Note(
                    tr("Свободных камер нет: все камеры аккаунта уже привязаны к постам. " +
                        "Одна камера смотрит в одну сторону на одном КПП.")
                )
            } else {
                FormLabel(tr("Камера"))
                PanoSelect(
                    option = free.map { c -> c.id to c.title + if (c.location.isNotBlank()) " · ${c.location}" else "" },
                    value = camId,
                    onChange = { camId = it },
                )
                FormLabel(tr("Смотрит на"))
                PanoSegmented(DIRECTIONS, dir, onChange = { dir = it })
            }
        }
    }

    // The dialog stays up while `toDetach` is set; dismissing clears it.
    toDetach?.let { cam ->
        ConfirmDialog(
            title = tr("Отвязать камеру"),
            message = tr(
                "Отвязать «{name}» от поста? Сама камера останется в системе и на видеостене.",
                "name" to cam.name,
            ),
            confirmLabel = tr("Отвязать"),
            onConfirm = { vm.unbindCamera(scope, cam) },
            onDismiss = { toDetach = null },
            destructive = true,
        )
    }
}

/**
 * Строка диагностики камеры: сколько кадров снято из запрошенных, средняя задержка,
 * найденные и отброшенные номера.
 */
@Composable
private fun DiagLine(
    asked: Int,
    got: Int,
    delivery: Int,
    avgMs: Int?,
    plates: Int,
    rejected: Int,
) {
    val c = Pano.colors
    // A `delivery` of 85 or more shows a muted badge; anything lower turns the badge amber and
    // adds the warning note below.
    val lossOk = delivery >= 85
    Row(
        modifier = Modifier.padding(vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PanoBadge(
            tr("снято {got} из {asked}", "got" to got, "asked" to asked),
            tone = if (lossOk) Tone.Muted else Tone.Amber,
        )
        // The speed badge is left out when no average is known.
        avgMs?.let { PanoBadge(tr("скорость {ms}мс", "ms" to it), tone = Tone.Muted) }
        if (plates > 0) {
            PanoBadge(tr("номеров {plates}", "plates" to plates), tone = Tone.Green)
        }
        if (rejected > 0) PanoBadge(tr("отброшено {rejected}", "rejected" to rejected), tone = Tone.Amber)
    }
    if (!lossOk) {
        Note(
            tr("Снимается ~{got} из {asked}: ждите потерь распознавания на этой камере (Wi-Fi в заборе или дешёвый микрофон).",
                "got" to got, "asked" to asked),
        )
    }
}
