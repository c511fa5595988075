/*
 * Builds the gate event journal as lazy list items: a filter bar, an optional empty-state message
 * and one card per event. The list shows vm.filtered when it is non-null and vm.events otherwise.
 * Changing the decision chip or the plate query writes to the view-model, and a keyed effect then
 * waits 350 ms before calling reloadFiltered. The CSV button first asks the system for a target
 * document, then downloads the export with the same checkpoint, decision and query parameters and
 * writes the bytes into it. Tapping a card opens a sheet with the frame and the remaining details
 * of that event.
 */
package com.dralelio.smartvision.ui.gate

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.GateEvent
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.gateTime
import com.dralelio.smartvision.ui.gateTimeShort
import com.dralelio.smartvision.ui.saveBytes
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.ServerImage
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToLong

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Чипы фильтра по решению: значение и подпись. */
private val DECISIONS = listOf(
    "" to tr("Все"),
    "opened" to tr("Открыто"),
    "manual" to tr("Вручную"),
    "denied" to tr("Отказано"),
    "black" to tr("Чёрный список"),
    "observed" to tr("Наблюдение"),
    "error" to tr("Ошибка реле"),
)

/**
 * Adds items to the caller's lazy list rather than composing directly. Keys carry an "ev-" prefix,
 * and event ids must be unique within the list because lazy lists reject duplicate keys.
 */
fun LazyListScope.gateEventsItems(vm: GateCardViewModel) {
    item(key = "ev-filters") { EventFilters(vm) }
    // A non-null filtered list takes precedence even when it is empty, so the "nothing matched the
    // filter" message appears instead of a fallback to all events.
    val list = vm.filtered ?: vm.events
    if (list.isEmpty()) {
        item(key = "ev-empty") {
            EmptyState(
                if (vm.filtered != null) tr("Под фильтр ничего не попало")
                else tr("Проездов ещё не было"),
                icon = PanoIcons.gate,
            )
        }
    }
    items(list.size, key = { "ev-${list[it].id}" }) { EventRow(list[it]) }
}

@Composable
private fun EventFilters(vm: GateCardViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // дебаунс поиска и перезагрузка при смене чипа решения
    LaunchedEffect(vm.decision, vm.query) {
        delay(350)
        vm.reloadFiltered()
    }
    // The user picks where the file goes; uri is null if they cancel, and then nothing is
    // downloaded.
    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri ->
        if (uri != null) scope.launch {
            try {
                // The parameters mirror the current filter: a blank decision (the "all" chip) and
                // a blank query are left out, and the query is trimmed. For example, decision
                // "denied" and query " A123 " send checkpoint, decision=denied and q=A123.
                val q = mutableMapOf("checkpoint" to vm.id.toString())
                if (vm.decision.isNotBlank()) q["decision"] = vm.decision
                if (vm.query.isNotBlank()) q["q"] = vm.query.trim()
                val bytes = DralelioApp.instance.api
                    .getBytes("/api/gate/events/export/", q, timeoutSec = 60)
                saveBytes(context, uri, bytes)
                Toasts.ok(tr("Журнал сохранён"))
            } catch (e: CancellationException) {
                // Leaving the screen cancels the export; that is no failure to report.
                throw e
            } catch (e: Exception) {
                // The exception's own message is shown as is; the generic text is used only when
                // that message is null.
                Toasts.error(e.message ?: tr("Не удалось выгрузить журнал"))
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ChipRow {
            // A chip is selected when vm.decision equals its value, so the "" entry marks "all".
            DECISIONS.forEach { (value, label) ->
                PanoChip(label, vm.decision == value, onClick = { vm.decision = value })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PanoTextField(
                vm.query, { vm.query = it }, Modifier.weight(1f),
                placeholder = tr("Госномер"), singleLine = true,
            )
            // The suggested name includes the checkpoint id, so id 7 gives gate_events_7.csv; the
            // user can still rename it in the picker.
            PanoButton("CSV", { csvLauncher.launch("gate_events_${vm.id}.csv") },
                variant = BtnVariant.Outline, icon = PanoIcons.doc)
        }
        // The count line appears only while a filtered result exists. If filteredTotal is 250 but
        // only 100 events came back, it adds that the first 100 are shown.
        vm.filtered?.let { f ->
            Text(
                tr("Найдено {filteredTotal}", "filteredTotal" to vm.filteredTotal) +
                    (if (vm.filteredTotal > f.size) tr(", показаны первые {n}", "n" to f.size) else ""),
                style = PanoType.small, color = Pano.colors.muted,
            )
        }
    }
}

@Composable
private fun EventRow(e: GateEvent) {
    val cs = Pano.colors
    var open by remember { mutableStateOf(false) }
    PanoCard(Modifier.clip(RoundedCornerShape(12.dp)).clickable { open = true }, compact = true) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blacklist decisions draw the plate in red, independent of the badge tone.
            PlateSign(e.plate, red = e.decision == "black")
            // The weighted box takes up the free width, which keeps the time at the row's end.
            Box(Modifier.weight(1f)) { PanoBadge(e.decisionTitle, decisionTone(e.tone)) }
            Text(gateTimeShort(e.ts, e.timeStr), style = PanoType.mono11, color = cs.muted, maxLines = 1)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (e.photoPlate.isNotBlank()) {
                ServerImage(e.photoPlate, Modifier.width(96.dp).height(26.dp).clip(RoundedCornerShape(4.dp)),
                    ContentScale.Fit, contentDescription = tr("Вырезка номера"))
            }
            Text(
                eventLine(e), modifier = Modifier.weight(1f), style = PanoType.rowSub, color = cs.muted,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            if (e.photo.isNotBlank()) {
                Icon(PanoIcons.cam, contentDescription = tr("Есть кадр"),
                    modifier = Modifier.size(16.dp), tint = cs.muted)
            }
        }
    }
    if (open) EventSheet(e) { open = false }
}

/**
 * Only non-empty parts are joined with " · ". Confidence is a fraction scaled to a rounded
 * percent, so 0.876 becomes "88%". The reason is dropped when it equals the decision title,
 * ignoring case, so it does not repeat the badge.
 */
private fun eventLine(e: GateEvent): String =
    listOfNotNull(
        e.directionTitle.ifBlank { null },
        sourceTitle(e.source),
        e.confidence?.let { "${(it * 100).roundToLong()}%" },
        e.reason.takeIf { it.isNotBlank() && !it.equals(e.decisionTitle, true) },
        e.actor.takeIf { it.isNotBlank() },
    ).joinToString(" · ")

/**
 * Known source codes get a label, and unknown codes pass through unchanged. A blank source gives
 * null, so eventLine skips it and the sheet shows "n/a".
 */
internal fun sourceTitle(s: String): String? = when (s) {
    "manual" -> tr("вручную")
    "hook" -> tr("внешняя камера")
    "alpr" -> tr("распознавание")
    "" -> null
    else -> s
}

@Composable
private fun EventSheet(e: GateEvent, onDismiss: () -> Unit) {
    val cs = Pano.colors
    // When the plate is blank, the title uses "plate not read" in its place.
    PanoSheet(
        "${e.plate.ifBlank { tr("Номер не прочитан") }} · ${gateTime(e.ts, e.timeStr)}",
        onDismiss,
        scrollable = true,
    ) {
        // Without a frame, a note says why, so an empty sheet is not read as a loading failure.
        if (e.photo.isNotBlank()) {
            ServerImage(e.photo, Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp)), ContentScale.Fit, contentDescription = tr("Кадр проезда"))
        } else {
            Text(tr("Кадра нет: проезд записан без снимка (вручную или внешней камерой без картинки)."),
                style = PanoType.note, color = cs.muted)
        }
        if (e.photoPlate.isNotBlank()) {
            ServerImage(e.photoPlate, Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(6.dp)),
                ContentScale.Fit, contentDescription = tr("Вырезка номера"))
        }
        PanoCard {
            InfoRow(tr("Решение"), e.decisionTitle,
                color = when (decisionTone(e.tone)) { Tone.Green -> cs.green; Tone.Red -> cs.red; else -> null })
            InfoRow(trp("пост", "Пост"), e.checkpoint.ifBlank { tr("н/д") })
            InfoRow(trp("проезд", "Направление"), e.directionTitle.ifBlank { tr("н/д") })
            InfoRow(tr("Источник"), sourceTitle(e.source) ?: tr("н/д"))
            e.confidence?.let { InfoRow(tr("Уверенность"), "${(it * 100).roundToLong()}%") }
            // The raw reading is shown only when it differs from the final plate, that is, when
            // normalisation changed something.
            if (e.plateRaw.isNotBlank() && e.plateRaw != e.plate) InfoRow(tr("Прочитано как"), e.plateRaw)
            if (e.fixed > 0) InfoRow(tr("Исправлено по маске ГОСТ"), tr("{fixed} зн.", "fixed" to e.fixed))
            if (e.reason.isNotBlank()) InfoRow(tr("Причина"), e.reason)
            if (e.actor.isNotBlank()) InfoRow(tr("Кто"), e.actor)
            // A failure wins: a non-blank relayError shows in red even if relayOk is true. If
            // relayOk is null and there is no error, no relay row appears.
            if (e.relayOk == false || e.relayError.isNotBlank()) {
                InfoRow(tr("Реле"), e.relayError.ifBlank { tr("не ответило") }, color = cs.red, mono = false)
            } else if (e.relayOk == true) {
                InfoRow(tr("Реле"), tr("сработало"), color = cs.green, mono = false)
            }
        }
    }
}
