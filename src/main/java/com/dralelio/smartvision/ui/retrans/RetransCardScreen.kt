/*
 * Builds the retranslator card screen: a top bar, then either a loading or error view or a lazy
 * list with a state card, a tab selector and the items of the selected tab (objects, resend jobs
 * or exchange log). All data comes from a RetransCardViewModel keyed by the retranslator id. Two
 * lifecycle-bound effects run loaders while the screen is at least STARTED, and the second one
 * restarts on every tab change. Object edits collect in the view model's draft map, and the save
 * button is enabled only while that map is non-empty. The rewind and delete confirmation flags
 * live at the top level, so the state card only sets them and the dialogs render outside the list.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.data.api.Retranslator
import com.dralelio.smartvision.data.api.RtEvent
import com.dralelio.smartvision.data.api.RtJob
import com.dralelio.smartvision.data.api.RtObject
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.ddMMhhmm
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.DateTimeField
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoSwitch
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.launch

/**
 * Карточка ретранслятора: состояние, объекты (OID), задания на дослыл
 * и журнал обмена с приёмником.
 */
@Composable
fun RetransCardScreen(
    retransId: Long,
    onBack: () -> Unit,
    onEdit: (Long) -> Unit,
) {
    // The key includes the id, so each retranslator gets its own view model instance in the store
    // and another card never reuses this one's state.
    val vm: RetransCardViewModel = viewModel(key = "retrans-$retransId")
    // bind runs on every recomposition of this function, not only once, always with the same id.
    vm.bind(retransId)

    // The same list state drives the LazyColumn and the top bar's elevation flag.
    val list = rememberLazyListState()
    val lifecycle = LocalLifecycleOwner.current
    // remember keeps these dialog flags across recompositions only, not across configuration
    // changes, because rememberSaveable is not used.
    val confirmRewind = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }

    // Пока экран запущен, карточка обновляется.
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels this block when the lifecycle drops below STARTED and launches
        // it again on return. The effect is keyed only on the lifecycle, so switching tabs does
        // not restart this loader.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            loadObjectsWithRowRefresh(vm)
        }
    }

    // Смена вкладки перезапускает её обновление.
    LaunchedEffect(lifecycle, vm.tab) {
        // vm.tab is part of the key, so a tab change cancels the running pollRetransData call and
        // starts a fresh one under the same STARTED rule.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            pollRetransData(vm)
        }
    }

    // The effect re-runs whenever gone changes, and it navigates back only when gone has become
    // true. The first run, with gone false, does nothing.
    LaunchedEffect(vm.gone) { if (vm.gone) onBack() }

    val row = vm.row
    val me = vm.me

    Column(Modifier.fillMaxSize()) {
        // The bar is elevated once the list has scrolled past its first item or more than 4 pixels
        // into it.
        PanoTopBar(
            title = row?.name ?: tr("Ретранслятор"),
            subtitle = row?.let { "${it.protocolTitle} · ${it.target}" },
            onBack = onBack,
            elevated = list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 4,
            actions = { RetransEditButton(me, row, onEdit, retransId) },
        )

        // While there is no row, a non-null loadError shows an error note. Otherwise the spinner
        // appears, because the let returns null only when loadError is null.
        if (row == null) {
            vm.loadError?.let { Note(it, NoteKind.Err, modifier = Modifier.padding(16.dp)) }
                ?: PanoSpinner(tr("Загрузка канала"))
        } else LazyColumn(
            state = list,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed keys "state" and "tabs" keep these two items' identity when the
            // tab-specific items below them change.
            item("state") { RetransStateItem(row, me, vm, confirmRewind, confirmDelete) }
            // A new TabSelectorItem is created here and invoked at once with the item's
            // LazyItemScope.
            item("tabs") { TabSelectorItem(vm)(this) }
            // Only the selected tab adds items. The edit right from me is passed on so that rows
            // can hide or disable their controls.
            when (vm.tab) {
                RtTab.Objects -> objectItems(vm, row, me.canEdit)
                RtTab.Jobs -> jobItems(vm, row, me.canEdit)
                RtTab.Events -> eventItems(vm)
            }
        }
    }

    // The dialog shows for as long as the flag is true. Here only onDismiss clears it, and
    // onConfirm just calls rewind.
    if (confirmRewind.value) {
        ConfirmDialog(
            title = tr("Начать с текущего момента?"),
            body = tr(
                "Всё, что накопилось и ещё не ушло приёмнику, будет пропущено. Сколько записей пропущено, запишется в журнал.",
            ),
            confirmLabel = tr("Начать"),
            onConfirm = { vm.rewind() },
            onDismiss = { confirmRewind.value = false },
        )
    }
    // onBack is handed to delete, so navigation after a successful deletion is left to the view
    // model.
    if (confirmDelete.value) {
        ConfirmDialog(
            title = tr("Удалить ретранслятор?"),
            body = tr("Канал, номера объектов, дослыки и журнал удалятся. Приёмник перестанет получать данные."),
            confirmLabel = tr("Удалить"),
            destructive = true,
            onConfirm = { vm.delete(onBack) },
            onDismiss = { confirmDelete.value = false },
        )
    }
}

// ─── состояние ──────────────────────────────────────────────────────────

@Composable
private fun StateCard(
    r: Retranslator,
    canEdit: Boolean,
    onToggle: (Boolean) -> Unit,
    onRewind: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = Pano.colors
    // The badge falls back to the raw state code when stateTitle is blank, and its tone is derived
    // from that same raw code.
    PanoCard(
        title = tr("Состояние"),
        trailing = { PanoBadge(r.stateTitle.ifBlank { r.state }, stateTone(r.state)) },
    ) {
        if (r.stateDetail.isNotBlank()) {
            Text(r.stateDetail, color = c.text, style = PanoType.note)
        }
        // The last error is shown only while the state equals STATE_ERROR, so an error text that
        // is still stored stays hidden once the state changes.
        if (r.lastError.isNotBlank() && r.state == STATE_ERROR) {
            Note(r.lastError, NoteKind.Err)
        }
        // A blank lastOkAt is shown as a "never" text. Any other value is converted with isoLocal.
        InfoRow(tr("Последний успех"), if (r.lastOkAt.isBlank()) tr("не было") else isoLocal(r.lastOkAt))
        InfoRow(tr("Отправлено"), "${r.sentTotal}")
        // The failures row appears only for a positive count, and it is drawn in amber.
        if (r.failedTotal > 0) InfoRow(tr("Не принято приёмником"), "${r.failedTotal}", color = c.amber)
        // With allTrackers, the count goes into a translated template that says it covers every
        // device of the account. Otherwise the bare number is shown.
        InfoRow(
            label = tr("Объектов"),
            value = if (r.allTrackers) tr("{objects} (все приборы аккаунта)", "objects" to r.objects) else "${r.objects}",
        )

        // The switch and both buttons are rendered only for users who have edit rights.
        if (canEdit) {
            ToggleRow(
                title = tr("Включён"),
                checked = r.isActive,
                onChange = onToggle,
                hint = tr("выключенный канал продолжит с того места, где остановился"),
            )
            // The rewind button takes all the remaining width through its weight, and the delete
            // button keeps its natural width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PanoButton(
                    text = tr("С текущего момента"),
                    onClick = onRewind,
                    modifier = Modifier.weight(1f),
                    small = true,
                )
                PanoButton(
                    text = tr("Удалить"),
                    onClick = onDelete,
                    variant = BtnVariant.Ghost,
                    small = true,
                )
            }
        }
    }
}

// ─── объекты ────────────────────────────────────────────────────────────

private fun LazyListScope.objectItems(
    vm: RetransCardViewModel,
    r: Retranslator,
    canEdit: Boolean,
) {
    // objects is read once, while the list content is built. usesIdent for the row's protocol
    // picks the free-text ident field over the numeric OID field for every row.
    val objects = vm.objects
    val ident = vm.dicts.usesIdent(r.protocol)

    item("obj-note") {
        Note(
            if (ident)
                tr("Номер объекта у приёмника строкой. Пусто: уйдёт IMEI прибора, так объект обычно и заводят в Wialon.")
            else
                tr("Номер объекта (OID) диктует принимающая сторона. По умолчанию подставлен номер прибора в нашей системе."),
            NoteKind.Plain,
        )
    }

    // A null list means it is not loaded yet. Only the spinner is added, and the early return
    // skips the rows and the save button.
    if (objects == null) {
        item("obj-spin") { PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0431\u044a\u0435\u043a\u0442\u043e\u0432")) }
        return
    }
    // The empty-state message depends on allTrackers, and returning here also leaves out the save
    // button.
    if (objects.isEmpty()) {
        item("obj-empty") {
            EmptyState(
                title = tr("Объектов нет"),
                message = if (r.allTrackers) tr("Появятся сами, как только в аккаунте будут приборы.")
                else tr("Отметьте приборы в свойствах канала."),
                icon = PanoIcons.sat,
            )
        }
        return
    }

    // The rows are keyed by object id, so their item state follows the object when the list
    // reloads or reorders.
    items(objects, key = { "obj-${it.id}" }, contentType = ObjectItemsLambda) { o ->
        ObjectRow(vm, o, ident, canEdit, r.allTrackers)
    }

    if (canEdit) {
        // enabled follows the draft. Because ObjectRow drops a draft entry once it equals its
        // original, putting every field back disables the button again. The bound reference to
        // saveObjects is remembered per view model.
        item("obj-save") {
            PanoButton(
                text = tr("Сохранить номера"),
                onClick = remember(vm) { vm::saveObjects },
                variant = BtnVariant.Primary,
                enabled = !vm.draft.isEmpty(),
                fullWidth = true,
            )
        }
    }
}

@Composable
private fun ObjectRow(
    vm: RetransCardViewModel,
    base: RtObject,
    ident: Boolean,
    canEdit: Boolean,
    allTrackers: Boolean,
) {
    val c = Pano.colors
    // Правленая строка берётся из черновика, иначе исходная.
    val o = vm.draft[base.id] ?: base
    // Правка, совпавшая с исходной строкой, убирается из черновика.
    fun put(updated: RtObject) {
        if (updated == base) vm.draft.remove(base.id) else vm.draft[base.id] = updated
    }
    PanoCard(compact = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Name and plate are joined by " · " with blank parts skipped, so the title is
                // empty when both are blank.
                Text(
                    text = listOf(o.name, o.plate).filter { it.isNotBlank() }.joinToString(" · "),
                    color = if (o.isEnabled) c.text else c.muted,
                    style = PanoType.rowTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops a null phone and a blank lastSentAt, while the sent-count
                // part is always there.
                Text(
                    text = listOfNotNull(
                        o.phone,
                        tr("отправлено {sentCount}", "sentCount" to o.sentCount),
                        o.lastSentAt.ifBlank { null }?.let(::isoLocal),
                    ).joinToString(" · "),
                    color = c.muted,
                    style = PanoType.rowSub,
                    maxLines = 1,
                )
            }
            // The enable switch appears only for editors and only when the channel is not set to
            // all trackers.
            if (canEdit && !allTrackers) {
                PanoSwitch(
                    checked = o.isEnabled,
                    onCheckedChange = remember(base, vm, o) { { on: Boolean -> put(o.copy(isEnabled = on)) } },
                )
            }
        }

        if (ident) {
            FormLabel(tr("Номер у приёмника"))
            // Every keystroke is trimmed, so a leading or trailing space disappears at once. The
            // placeholder shows identEffective, or the phone when identEffective is blank.
            PanoTextField(
                value = o.ident,
                onValueChange = remember(base, vm, o) { { v: String -> put(o.copy(ident = v.trim())) } },
                enabled = canEdit,
                singleLine = true,
                placeholder = o.identEffective.ifBlank { o.phone },
            )
        } else {
            FormLabel("OID")
            // An OID of 0 or below is shown as an empty field.
            PanoTextField(
                value = if (o.oid > 0) o.oid.toString() else "",
                onValueChange = remember(base, vm, o) {
                    { v: String -> put(o.copy(oid = v.filter(Char::isDigit).take(10).toLongOrNull() ?: 0)) }
                },
                enabled = canEdit,
                singleLine = true,
                keyboardType = KeyboardType.Number,
            )
        }
    }
}

// ─── задания на дослыл ──────────────────────────────────────────────────

private fun LazyListScope.jobItems(
    vm: RetransCardViewModel,
    r: Retranslator,
    canEdit: Boolean,
) {
    // The new-job card comes first for editors, even while the job list is still loading.
    if (canEdit) item("job-new") { NewJobCard(vm, r) }

    val jobs = vm.jobs
    // The same three states apply as for objects: a null list shows a spinner, an empty list shows
    // a note, and otherwise there is one row per job keyed by its id.
    when {
        jobs == null -> item("job-spin") { PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u043e\u0441\u044b\u043b\u043e\u043a")) }
        jobs.isEmpty() -> item("job-empty") { Note(tr("\u0414\u043e\u0441\u044b\u043b\u043e\u043a \u0435\u0449\u0451 \u043d\u0435 \u0431\u044b\u043b\u043e."), NoteKind.Plain) }
        else -> items(jobs, key = { "job-${it.id}" }, contentType = JobItemsLambda) { j ->
            JobRow(vm, j, canEdit)
        }
    }
}

@Composable
private fun NewJobCard(vm: RetransCardViewModel, r: Retranslator) {
    // The scope belongs to this composition, so leaving the card cancels a submit that is still
    // running.
    val scope = rememberCoroutineScope()
    // now is captured once, so the default range is the 24 hours before the card first appeared,
    // with start = now − DAY_MS = now − 86,400,000.
    val now = remember { System.currentTimeMillis() }
    val start = remember { mutableStateOf(now - DAY_MS) }
    val end = remember { mutableStateOf(now) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // maxJobDays is only printed in the note, and nothing here checks the range against it before
    // submitting.
    val maxDays = vm.dicts.maxJobDays

    PanoCard(title = tr("Дослать за период")) {
        FormLabel(tr("С"))
        DateTimeField(
            value = start.value,
            onChange = remember { { v: Long -> start.value = v; error.value = null } },
        )
        FormLabel(tr("По"))
        DateTimeField(
            value = end.value,
            onChange = remember { { v: Long -> end.value = v; error.value = null } },
        )

        Note(
            tr(
                "Время по часам телефона. Не больше {maxDays} суток за раз; точки уйдут с пометкой «из чёрного ящика», чтобы приёмник не принял их за текущее положение.",
                "maxDays" to maxDays,
            ),
            NoteKind.Plain,
        )
        // The warning goes with the disabled submit button, because enabled below also follows
        // isActive.
        if (!r.isActive) {
            Note(
                tr("Ретранслятор выключен: включите его, иначе досылать некуда."),
                NoteKind.Warn,
            )
        }

        error.value?.let { Note(it, NoteKind.Err) }

        PanoButton(
            text = tr("Дослать"),
            variant = BtnVariant.Primary,
            loading = busy.value,
            enabled = r.isActive,
            fullWidth = true,
            onClick = remember(scope, vm) {
                {
                    // The click reads start.value and end.value when it happens, so it sees the
                    // current dates although the lambda is not keyed on them. Equal times are
                    // rejected as well, since the check is <=.
                    when {
                        end.value <= start.value -> error.value = tr("Конец периода раньше начала")
                        else -> {
                            // busy is set before launching, which makes the button show loading at
                            // once. newJobSubmit receives the same state holders for error and
                            // busy.
                            busy.value = true
                            error.value = null
                            scope.launch { newJobSubmit(vm, start, end, error, busy) }
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun JobRow(vm: RetransCardViewModel, j: RtJob, canEdit: Boolean) {
    val c = Pano.colors
    // Any status other than running, done or failed gets the muted tone.
    val tone = when (j.status) {
        "running" -> Tone.Accent
        "done" -> Tone.Green
        "failed" -> Tone.Red
        else -> Tone.Muted
    }
    PanoCard(compact = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${isoLocal(j.start)} … ${isoLocal(j.end)}",
                color = c.text,
                style = PanoType.mono11,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            PanoBadge(text = j.statusTitle.ifBlank { j.status }, tone = tone)
        }

        // The percent is clamped and scaled to a fraction. For example, 42.5 becomes 0.425, 150
        // becomes 1.0 and −5 becomes 0.
        val progress = (j.progress.coerceIn(0.0, 100.0) / 100.0).toFloat()
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(c.bg2),
        ) {
            // The inner bar fills that fraction of the track, and it is red for failed jobs.
            Box(
                Modifier
                    .fillMaxWidth(progress)
                    .height(4.dp)
                    .background(if (j.status == "failed") c.red else c.accent),
            )
        }
        Text(
            text = tr("отправлено {sent} из {total}", "sent" to j.sent, "total" to j.total),
            color = c.muted,
            style = PanoType.rowSub,
        )

        if (j.error.isNotBlank()) {
            Text(
                text = j.error,
                color = c.red,
                style = PanoType.rowSub,
                maxLines = 3,
            )
        }
        // Cancel appears only for editors and active jobs. The lambda is keyed on j, so it always
        // cancels the job shown in this row.
        if (canEdit && j.active) {
            PanoButton(
                text = tr("Отменить"),
                variant = BtnVariant.Ghost,
                small = true,
                onClick = remember(vm, j) { { vm.cancelJob(j) } },
            )
        }
    }
}

// ─── журнал обмена ──────────────────────────────────────────────────────

private fun LazyListScope.eventItems(vm: RetransCardViewModel) {
    // The whole log goes into a single lazy item and a single card, not one item per event.
    val ev = vm.events
    when {
        ev == null -> item("ev-spin") { PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0436\u0443\u0440\u043d\u0430\u043b\u0430")) }
        ev.isEmpty() -> item("ev-empty") { Note(tr("\u0416\u0443\u0440\u043d\u0430\u043b \u043f\u0443\u0441\u0442."), NoteKind.Plain) }
        else -> item("ev-list") {
            val c = Pano.colors
            // A new EventItemContent is created and invoked with the card's ColumnScope.
            PanoCard(padded = false) { EventItemContent(ev, c)(this) }
        }
    }
}


@Composable
fun LazyItemScope.RetransStateItem(
    row: Retranslator,
    me: Me,
    vm: RetransCardViewModel,
    confirmRewind: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // The keyless remembered lambdas hold the MutableState objects themselves. Because those
    // objects are remembered in the screen, the first lambdas stay valid.
    StateCard(
        r = row,
        canEdit = me.canEdit,
        onToggle = remember(vm) { { on -> vm.toggle(on) } },
        onRewind = remember { { confirmRewind.value = true } },
        onDelete = remember { { confirmDelete.value = true } },
    )
}

// Переключатель вкладок.
private class TabSelectorItem(private val vm: RetransCardViewModel) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Each RtTab entry is paired with its title. Selecting a tab writes vm.tab, which restarts
        // the polling effect in the screen.
        val tabs = RtTab.entries.map { it to it.title }
        PanoSegmented(tabs, vm.tab, { vm.tab = it })
    }
}

// Лента событий: заголовок (название ×count + время) и необязательная строка детали;
// разделитель между строками. Дата — mono ДД.ММ hh:mm.
private class EventItemContent(private val ev: List<RtEvent>, private val c: PanoColors) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        ev.forEachIndexed { i, e ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The count suffix appears only above 1. For example, a count of 3 adds " ×3",
                    // and a count of 1 adds nothing.
                    val cnt = if (e.count > 1) " ×${e.count}" else ""
                    Text(
                        e.kindTitle + cnt, color = c.text, style = PanoType.rowTitle, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                    )
                    Text(ddMMhhmm(e.ts), color = c.muted, style = PanoType.mono11)
                }
                if (e.detail.isNotBlank()) Text(
                    e.detail, color = c.muted, style = PanoType.rowSub, maxLines = 3
                )
            }
            // Dividers go only between rows, so a single event has none and the last row never
            // gets one.
            if (i < ev.size - 1) Box(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(c.border)
            )
        }
    }
}

/**
 * 24 × 3,600,000 = 86,400,000 milliseconds, which is used for the default one-day range.
 */
private const val DAY_MS = 24 * 3_600_000L
/**
 * This is the raw state code at which StateCard shows lastError.
 */
private const val STATE_ERROR = "error"
