/*
 * The Passes tab of the post card. gatePassesItems adds a head with add, export and import
 * buttons, then one row per pass from vm.passes. Tapping a row or the add button opens PassSheet,
 * and its save goes through passSheetSave to the server, then reloads vm.passes. PassSheet creates
 * the form as remembered MutableState values and hands the same objects to the footer, the form
 * content and passSheetSave, so all three read and write the same fields.
 */
package com.dralelio.smartvision.ui.gate

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GatePass
import com.dralelio.smartvision.data.api.flag
import com.dralelio.smartvision.data.api.gatePassSave
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lists a pass may stand in: the server's kind and its label. */
internal val PASS_KINDS = listOf("white" to tr("Белый список"), "black" to tr("Чёрный список"))

/** Directions a pass opens for. */
internal val PASS_DIRS = listOf("any" to tr("Любое"), "in" to tr("Въезд"), "out" to tr("Выезд"))

/** The passes tab: add, import and export on top, then the post's passes. */
fun LazyListScope.gatePassesItems(vm: GateCardViewModel) {
    item(key = "ps-head") { PassesHead(vm) }
    // vm.passes is null while not yet loaded and empty when loaded with no passes; the two cases
    // are drawn differently.
    val list = vm.passes
    if (list == null) {
        // Only the head and a waiting item are shown; the early return skips the rows.
        item(key = "ps-wait", content = gatePassesTabLambda)
        return
    }
    // The empty state is an extra item; the items call below then adds nothing for a size of zero.
    if (list.isEmpty()) {
        item(key = "ps-empty") { EmptyState(tr("Пропусков нет"), tr("Номера без пропуска пост не открывает сам."), PanoIcons.gate) }
    }
    // Rows are keyed by pass id, so each row keeps its own remembered open flag when passes are
    // added or removed above it.
    items(list.size, key = { "ps-${list[it].id}" }) { PassRow(vm, list[it]) }
}

/**
 * The head of the tab. The add button opens an empty PassSheet, CSV exports the passes to a file
 * the user creates, and one small button per list imports a CSV file into that list.
 */
@Composable
private fun PassesHead(vm: GateCardViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }
    // The list the picked file goes into; set by the button that opened the picker.
    val pendingKind = remember { mutableStateOf("white") }
    // GetContent hands back only a Uri, which is why the target list travels in pendingKind. A
    // cancelled pick gives null and nothing is imported.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { PassesHeadImport(ctx, uri, vm, pendingKind)() }
    }
    // The suggested name carries the post id, for example gate_passes_12.csv for post 12. A
    // cancelled save gives null and nothing is written.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { exportPasses(ctx, uri, vm) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PanoButton(tr("Пропуск"), { adding = true }, Modifier.weight(1f), BtnVariant.Tinted, icon = PanoIcons.plus)
            PanoButton("CSV", { exporter.launch("gate_passes_${vm.id}.csv") }, variant = BtnVariant.Outline, icon = PanoIcons.doc)
        }
        FormLabel(tr("Загрузить CSV в список"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One import button per PASS_KINDS entry, in its order: the white list first, then the
            // black list.
            PASS_KINDS.forEach { (kind, label) ->
                PanoButton(label, { pendingKind.value = kind; importer.launch("text/*") }, Modifier.weight(1f),
                    BtnVariant.Ghost, small = true)
            }
        }
    }
    // The add sheet gets a null pass. Closing it clears adding, which removes the sheet along with
    // its remembered form.
    if (adding) PassSheet(null, vm) { adding = false }
}

/**
 * One pass as a tappable compact card: the plate, a red or green list badge, an extra badge when
 * inactive, and a detail line. A tap opens PassSheet for this pass.
 */
@Composable
private fun PassRow(vm: GateCardViewModel, p: GatePass) {
    val c = Pano.colors
    var open by remember { mutableStateOf(false) }
    // Clipping the modifier to the card's 12dp corners keeps the click ripple inside the rounded
    // edge.
    PanoCard(Modifier.clip(RoundedCornerShape(12.dp)).clickable { open = true }, compact = true) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlateSign(p.plate, red = p.black)
            Box(Modifier.weight(1f)) { PanoBadge(p.kindTitle, if (p.black) Tone.Red else Tone.Green) }
            if (!p.isActive) PanoBadge(tr("выкл"))
        }
        // Only non-blank parts are joined. The limit part appears only when the limit is above 0:
        // limit 10 with 3 used adds "3 из 10", while limit 0 adds nothing.
        val line = listOfNotNull(
            p.owner.ifBlank { null }, p.directionTitle.ifBlank { null },
            p.validTo.ifBlank { null }?.let { tr("до {date}", "date" to it) },
            p.limitPasses.takeIf { it > 0 }?.let { tr("{used} из {limit}", "used" to p.usedPasses, "limit" to it) },
            p.note.ifBlank { null },
        ).joinToString(" · ")
        // A pass with none of these parts gets no second line.
        if (line.isNotEmpty()) {
            Text(line, style = PanoType.rowSub, color = c.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
    // Each row has its own open flag, so opening one row's sheet leaves the other rows closed.
    if (open) PassSheet(p, vm) { open = false }
}

/** Adds a pass ([pass] null) or edits one; a pass without seven day flags starts with every day. */
@Composable
internal fun PassSheet(pass: GatePass?, vm: GateCardViewModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each field starts from the pass, or for a new pass from defaults: white list, any direction,
    // blank text, active.
    val plate = remember { mutableStateOf(pass?.plate.orEmpty()) }
    val kind = remember { mutableStateOf(pass?.kind ?: "white") }
    val dir = remember { mutableStateOf(pass?.direction ?: "any") }
    val owner = remember { mutableStateOf(pass?.owner.orEmpty()) }
    val phone = remember { mutableStateOf(pass?.phone.orEmpty()) }
    // days is kept only if it is exactly seven characters; a missing value or one of any other
    // length becomes "1111111".
    val days = remember { mutableStateOf(pass?.days?.takeIf { it.length == 7 } ?: "1111111") }
    val timeFrom = remember { mutableStateOf(pass?.timeFrom.orEmpty()) }
    val timeTo = remember { mutableStateOf(pass?.timeTo.orEmpty()) }
    val validFrom = remember { mutableStateOf(pass?.validFrom.orEmpty()) }
    val validTo = remember { mutableStateOf(pass?.validTo.orEmpty()) }
    // A limit of 0 or less shows as an empty field, which passSheetSave turns back into 0.
    val limit = remember { mutableStateOf(pass?.limitPasses?.takeIf { it > 0 }?.toString().orEmpty()) }
    val note = remember { mutableStateOf(pass?.note.orEmpty()) }
    val active = remember { mutableStateOf(pass?.isActive ?: true) }
    // error is shown under the form, busy is set while a save runs, and confirmDelete drives the
    // delete dialog below.
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // When editing, the title is the pass's plate. The footer's save button gets the same state
    // objects as the form, so it saves what the form shows.
    PanoSheet(if (pass == null) tr("Новый пропуск") else pass.plate, onClose, scrollable = true, footer = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PanoButton(tr("Отмена"), onClose, Modifier.weight(1f), BtnVariant.Ghost)
            with(PassSheetButton(pass, scope, vm, onClose, plate, error, days, busy, kind, dir, owner, phone, note,
                active, validFrom, validTo, timeFrom, timeTo, limit)) { invoke() }
        }
    }) {
        with(PassSheetColumnContent(pass, plate, kind, dir, owner, phone, days, timeFrom, timeTo, validFrom, validTo,
            limit, note, active, error, confirmDelete)) { Invoke() }
    }
    // The delete dialog exists only for a saved pass. Confirming launches the delete in the
    // sheet's scope; dismissing only clears the flag.
    if (pass != null && confirmDelete.value) {
        ConfirmDialog(
            tr("Удалить пропуск"), tr("Удалить пропуск {plate}? Номер перестанет открывать ворота.", "plate" to pass.plate),
            tr("Удалить"), { scope.launch { PassSheetDelete(pass, vm, onClose)() } }, { confirmDelete.value = false },
            destructive = true,
        )
    }
}

/**
 * Saves the form: a blank plate is refused under the form; otherwise the pass is created on this
 * post or updated, the list reloads and the sheet closes. A server error stays under the form.
 */
internal fun passSheetSave(
    scope: CoroutineScope, plate: MutableState<String>, error: MutableState<String?>, days: MutableState<String>,
    busy: MutableState<Boolean>, kind: MutableState<String>, dir: MutableState<String>, owner: MutableState<String>,
    phone: MutableState<String>, note: MutableState<String>, active: MutableState<Boolean>,
    validFrom: MutableState<String>, validTo: MutableState<String>, timeFrom: MutableState<String>,
    timeTo: MutableState<String>, limit: MutableState<String>, vm: GateCardViewModel, pass: GatePass?,
    onClose: () -> Unit,
) {
    // Spaces are trimmed before the blank check and before sending, so a plate of only spaces is
    // refused.
    val number = plate.value.trim()
    if (number.isEmpty()) {
        error.value = tr("Укажите госномер")
        // This return comes before busy is set, so a refused plate leaves busy untouched.
        return
    }
    error.value = null
    busy.value = true
    // Text fields are trimmed, while days and the dates and times go as they stand. limit_passes
    // is sent as an Int: "5" becomes 5, and "" or "ten" becomes 0. is_active is converted through
    // flag.
    val form = mapOf(
        "plate" to number, "kind" to kind.value, "direction" to dir.value, "owner_name" to owner.value.trim(),
        "phone" to phone.value.trim(), "note" to note.value.trim(), "days" to days.value,
        "time_from" to timeFrom.value, "time_to" to timeTo.value, "valid_from" to validFrom.value,
        "valid_to" to validTo.value, "limit_passes" to (limit.value.toIntOrNull() ?: 0), "is_active" to flag(active.value),
    )
    // The request runs in the caller's scope. gatePassSave gets the post id and pass?.id, which is
    // null for a new pass.
    scope.launch {
        try {
            DralelioApp.instance.api.gatePassSave(vm.id, pass?.id, form)
            Toasts.ok(if (pass == null) tr("Пропуск добавлен") else tr("Сохранено"))
            // The list reloads before the sheet closes, so the saved pass is already in the rows
            // when the sheet goes away.
            vm.loadPasses()
            onClose()
        } catch (e: ApiError) {
            // On an ApiError the sheet stays open with the message. busy is cleared in finally
            // after success or an ApiError.
            error.value = e.message ?: tr("Не удалось")
        } finally {
            busy.value = false
        }
    }
}
