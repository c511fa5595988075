package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.GateRelay
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoKV
import com.dralelio.smartvision.ui.components.PanoLegend
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import kotlinx.coroutines.launch

@Composable
private fun RelaysCard(model: GateCardViewModel, card: GateCard) {
    val colors = Pano.colors
    // This scope is cancelled when RelaysCard leaves the composition, so an unfinished testRelay
    // or deleteRelay started from a dialog stops with it.
    val scope = rememberCoroutineScope()
    // Each of these four states opens its own sheet or dialog below the card. Plain remember keeps
    // them across recomposition but not across a configuration change.
    var editing by remember { mutableStateOf<GateRelay?>(null) }
    var creating by remember { mutableStateOf(false) }
    var checkTarget by remember { mutableStateOf<GateRelay?>(null) }
    var deleteTarget by remember { mutableStateOf<GateRelay?>(null) }

    PanoCard(
        title = tr("Реле"),
        actions = {
            PanoButton(
                tr("Реле"),
                onClick = { creating = true },
                variant = BtnVariant.Tinted,
                enabled = true,
                leading = PanoIcons.plus,
            )
        }
    ) {
        // This explains why the check button below is disabled. Adding, editing and deleting stay
        // available on a disabled card.
        if (!card.enabled) {
            PanoLegend(tr("Сохранение и проверка — только у включённой карты."))
            Spacer(Modifier.height(8.dp))
        }

        if (card.relays.isEmpty()) {
            PanoLegend(tr("Пока нет ни одного реле."))
        } else {
            card.relays.forEach { r ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The dot uses the ok colour for momentary relays and bgElev3 otherwise. It
                    // matches the dimmed label and the legend at the end of the row.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (r.momentary) colors.ok else colors.bgElev3)
                    )
                    // A blank name shows a placeholder here only. The dialogs below insert
                    // relay.name as it is.
                    PanoKV(
                        label = tr("Реле {n}", "n" to r.index),
                        value = r.name.ifBlank { tr("(без имени)") },
                        modifier = Modifier.weight(1f),
                        dim = !r.momentary,
                    )
                    // With spacedBy(8.dp) this spacer adds 8 + 10 + 8 = 26dp between the label and
                    // the legend.
                    Box(Modifier.width(10.dp))
                    PanoLegend(if (r.momentary) tr("импульс") else tr("вкл"))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    PanoButton(
                        tr("Имя и импульс"),
                        onClick = { editing = r },
                        variant = BtnVariant.Ghost,
                        leading = PanoIcons.settings,
                    )
                    // Only the check action depends on card.enabled.
                    PanoButton(
                        tr("Проверить"),
                        onClick = { checkTarget = r },
                        variant = BtnVariant.Ghost,
                        enabled = card.enabled,
                        leading = PanoIcons.bolt,
                    )
                    PanoButton(
                        tr("Удалить"),
                        onClick = { deleteTarget = r },
                        variant = BtnVariant.Ghost,
                        leading = PanoIcons.trash,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }

    // Each sheet closes by resetting the state that opened it.
    if (creating) RelaySheet(model, card, null, { creating = false })
    editing?.let { relay -> RelaySheet(model, card, relay) { editing = null } }
    // The relay is captured when the dialog opens. Confirming launches the test but does not reset
    // checkTarget itself.
    checkTarget?.let { relay ->
        ConfirmDialog(
            title = tr("Проверить реле"),
            text = tr(
                "Реле «{name}» даст один импульс: за окном поднимется стрела. " +
                    "В журнал уйдёт ваше имя.",
                "name" to relay.name,
            ),
            confirmLabel = tr("Проверить"),
            onConfirm = { scope.launch { model.testRelay(relay) } },
            onDismiss = { checkTarget = null },
        )
    }
    deleteTarget?.let { relay ->
        ConfirmDialog(
            title = tr("Удалить реле"),
            text = tr(
                "Удалить «{name}»? Без реле пост не сможет открывать ворота.",
                "name" to relay.name,
            ),
            confirmLabel = tr("Удалить"),
            destructive = true,
            onConfirm = { scope.launch { model.deleteRelay(relay) } },
            onDismiss = { deleteTarget = null },
        )
    }
}
