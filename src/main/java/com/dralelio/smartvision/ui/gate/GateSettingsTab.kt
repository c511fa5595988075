/*
 * Builds the settings section of a gate post card as lazy list items: the post form, the automatic
 * schedule, bound cameras, relays, the external camera webhook and deletion. All of it reads from
 * the view model's loaded GateCard (its row, cameras and relays) and renders nothing while no card
 * is loaded. Each card keeps its own Compose state with remember and runs server calls in a
 * coroutine scope tied to its composition. Cards pass their MutableState holders to save helpers
 * so those helpers can write back busy flags, errors and results. After a successful write, the
 * shown helpers call model.loadCard() so the card reflects the server.
 */
package com.dralelio.smartvision.ui.gate

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateCam
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.GateRelay
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.data.api.GateWindow
import com.dralelio.smartvision.data.api.flag
import com.dralelio.smartvision.data.api.gateCamUpdate
import com.dralelio.smartvision.data.api.gateRelaySave
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.MonoText
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Pairs of API value and label. The "in" and "out" keys are what the camera rows and the attach
 * sheet send as a camera's direction.
 */
private val DIRECTIONS = listOf("in" to tr("Въезд"), "out" to tr("Выезд"))
/**
 * Seven labels, Monday first. Index di addresses character di of a window's days string, so this
 * order must match that string's order.
 */
internal val WEEK_SHORT = listOf(tr("Пн"), tr("Вт"), tr("Ср"), tr("Чт"), tr("Пт"), tr("Сб"), tr("Вс"))

/** Settings list items for a gate post ([GateRow]). */
fun LazyListScope.gateSettingsItems(vm: GateCardViewModel) {
    // Without a loaded card, no settings items are emitted. The fixed item keys let the lazy list
    // keep each card's remembered state when items scroll or the list recomposes.
    val card = vm.card ?: return
    item(key = "st-post") { PostSettings(vm, card.row) }
    item(key = "st-sched") { ScheduleCard(vm, card.row) }
    item(key = "st-cams") { CamerasCard(vm, card) }
    item(key = "st-relays") { RelaysCard(vm, card) }
    item(key = "st-hook") { HookCard(vm, card) }
    item(key = "st-del") { DeletePost(vm, card.row) }
}

/** Full post form; unset fields keep the values of [r]. */
fun postForm(
    r: GateRow,
    name: String = r.name, address: String = r.address, freeExit: Boolean = r.freeExit,
    fuzzy: Boolean = r.fuzzy, notifyBlack: Boolean = r.notifyBlack,
    notifyUnknown: Boolean = r.notifyUnknown, active: Boolean = r.isActive,
    cooldown: Int = r.cooldown, minConf: Double = r.minConfidence,
): Map<String, Any?> = mapOf(
    "name" to name, "address" to address, "mode" to r.mode, "free_exit" to flag(freeExit),
    "fuzzy_match" to flag(fuzzy), "notify_black" to flag(notifyBlack), "notify_unknown" to flag(notifyUnknown),
    "is_active" to flag(active), "open_cooldown_sec" to cooldown, "min_confidence" to minConf,
)

// Card with the post's account and a button that deletes the post after confirmation.
@Composable
private fun DeletePost(model: GateCardViewModel, r: GateRow) {
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    // Kept as a MutableState holder so deleteGatePost can set it from inside the coroutine. It is
    // remembered without a key, so once true the delete button stays disabled for as long as this
    // item stays composed.
    val deletedS = remember { mutableStateOf(false) }; var deleted by deletedS

    PanoCard(title = tr("Удаление")) {
        // A blank account shows the "not assigned" label instead of an empty value.
        InfoRow(tr("Аккаунт"), r.account.ifBlank { tr("не назначен") }, mono = false)
        PanoButton(
            text = tr("Удалить пост"),
            onClick = { confirmDelete = true },
            variant = BtnVariant.Danger,
            enabled = !deleted,
            fullWidth = true
        )
    }

    if (confirmDelete) {
        ConfirmDialog(
            title = tr("Удалить пост"),
            body = tr("Удалить «{name}» вместе с журналом проездов и кадрами? Камеры останутся в системе.", "name" to r.name),
            confirmLabel = tr("Удалить"),
            destructive = true,
            onConfirm = {
                scope.launch {
                    // Runs in the composable's scope, so it is cancelled if the card leaves the
                    // composition.
                    // deleteGatePost sets deleted only after the call succeeds, so after a failure
                    // the button stays enabled for another try.
                    deleteGatePost(r, model, deletedS)
                }
            },
            onDismiss = { confirmDelete = false }
        )
    }
}

/**
 * Replaces the system clipboard's primary clip with the text as plain text, labelled "webhook".
 */
private fun copy(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("webhook", text))
}

// Settings card of one gate post: editable form state is reset whenever the row id changes.
@Composable
private fun PostSettings(model: GateCardViewModel, row: GateRow) {
    // Form fields are keyed on row.id, so edits survive recompositions and reloads of the same
    // post. A reload that brings new server values for the same id does not overwrite unsaved
    // edits. Only a different post id reinitialises the fields from the row.
    val nameS = remember(row.id) { mutableStateOf(row.name) }; var name by nameS
    val addressS = remember(row.id) { mutableStateOf(row.address) }; var address by addressS
    val freeExitS = remember(row.id) { mutableStateOf(row.freeExit) }; var freeExit by freeExitS
    val fuzzyS = remember(row.id) { mutableStateOf(row.fuzzy) }; var fuzzy by fuzzyS
    val notifyBlackS = remember(row.id) { mutableStateOf(row.notifyBlack) }; var notifyBlack by notifyBlackS
    val notifyUnknownS = remember(row.id) { mutableStateOf(row.notifyUnknown) }; var notifyUnknown by notifyUnknownS
    val activeS = remember(row.id) { mutableStateOf(row.isActive) }; var active by activeS
    // Held as text for the field, because the digit filter below can leave it empty.
    val cooldownS = remember(row.id) { mutableStateOf(row.cooldown.toString()) }; var cooldown by cooldownS
    // Unlike the other fields, conf is not handed to the save helper. Only its parsed value confV
    // is, so the typed text itself never reaches the server.
    var conf by remember(row.id) { mutableStateOf(num(row.minConfidence, 2)) }
    // busy and err are not keyed on row.id, so a pending state or a shown error carries over if
    // the card switches to another post.
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val errS = remember { mutableStateOf<String?>(null) }; var err by errS
    val scope = rememberCoroutineScope()

    PanoCard(title = trp("пост", "Пост")) {
        FormLabel(tr("Название"))
        PanoTextField(value = name, onValueChange = { name = it }, singleLine = true)
        FormLabel(tr("Адрес"))
        PanoTextField(
            value = address, onValueChange = { address = it },
            singleLine = true, placeholder = tr("Адрес или площадка"),
        )

        ToggleRow(
            title = tr("Свободный выезд"), checked = freeExit, onChange = { freeExit = it },
            hint = tr("на выезд открывать любой номер"),
        )
        ToggleRow(
            title = tr("Нечёткое сравнение"), checked = fuzzy, onChange = { fuzzy = it },
            hint = tr("прощает путаницу 0/O, 8/B и один лишний или потерянный знак; к чёрному списку не применяется"),
        )
        ToggleRow(tr("Сообщать о чёрном списке"), notifyBlack, { notifyBlack = it })
        ToggleRow(tr("Сообщать о незнакомых номерах"), notifyUnknown, { notifyUnknown = it })
        ToggleRow(tr("Пост включён"), active, { active = it })

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                FormLabel(tr("Антидребезг, с"))
                PanoTextField(
                    value = cooldown,
                    onValueChange = { cooldown = it.filter { c -> c.isDigit() } },
                    keyboardType = KeyboardType.Number,
                    mono = true,
                )
            }
            Column(Modifier.weight(1f)) {
                FormLabel(tr("Порог уверенности"))
                PanoTextField(
                    value = conf, onValueChange = { conf = it },
                    keyboardType = KeyboardType.Decimal,
                    mono = true,
                )
            }
        }
        Note(
            tr("Номер, прочитанный с уверенностью ниже порога, не решает ничего: по нему нельзя ни открыть, ни записать машину в нарушители."),
        )

        // The error from validation or from postSettingsSave is shown just above the save button.
        if (err != null) Note(err!!, NoteKind.Err)
        PanoButton(
            tr("Сохранить"),
            variant = BtnVariant.Primary,
            loading = busy,
            enabled = true,
            onClick = {
                val confV = conf.replace(',', '.').toDoubleOrNull()
                when {
                    // Checks run in order and only the first failure is reported. A blank name
                    // hides a bad threshold until the name is fixed.
                    name.isBlank() -> err = tr("Укажите название КПП")
                    // A comma is accepted as the decimal separator and both bounds are inclusive.
                    // "0,75" becomes 0.75 and passes. "1,5" becomes 1.5 and is rejected, as is
                    // "abc", which parses to null.
                    confV == null || confV !in 0.0..1.0 -> err = tr("Порог уверенности: число от 0 до 1")
                    else -> {
                        // busy is raised before the coroutine starts and lowered once the save
                        // returns, so the button shows progress for the whole save.
                        busy = true; err = null
                        scope.launch {
                            // postSettingsSave shows an error under the form and lowers busy on
                            // every outcome.
                            postSettingsSave(row, confV, model, nameS, addressS, freeExitS, fuzzyS,
                                notifyBlackS, notifyUnknownS, activeS, cooldownS, errS, busyS)
                        }
                    }
                }
            },
        )
    }

}

// Schedule editor of a gate: per-window day toggles and time range, add and save actions.
@Composable
private fun ScheduleCard(model: GateCardViewModel, row: GateRow) {
    val scope = rememberCoroutineScope()
    // A local copy of the windows, so edits stay on the phone until saved. It is keyed on both
    // row.id and row.schedule, so a reload that brings a different schedule list discards unsaved
    // edits.
    val wins = remember(row.id, row.schedule) { mutableStateListOf<GateWindow>().apply { addAll(row.schedule) } }
    // Not keyed, so the loading state outlives a switch to another post.
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    PanoCard(title = tr("Расписание автомата")) {
        // With no windows, a note is shown and nothing else is listed.
        if (wins.isEmpty()) {
            Note(tr("Окон нет: автомат работает круглосуточно."))
        }
        // Every edit replaces the whole element at index i with a copy. That replacement is what
        // makes the state list report the change and recompose this card.
        wins.forEachIndexed { i, w ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Переключатели дней недели.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    WEEK_SHORT.forEachIndexed { di, lbl ->
                        val d = w.days.takeIf { it.length == 7 } ?: "1111111"
                        val on = d[di] == '1'
                        DayToggle(lbl, on, Modifier.weight(1f)) {
                            // Flips one character. With d = "1111100" and di = 5, "11111" + '1' +
                            // "0" gives "1111110", which turns Saturday on.
                            wins[i] = w.copy(days = d.substring(0, di) + (if (on) '0' else '1') + d.substring(di + 1))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Times are stored as the strings the field returns; no format or order check
                    // is made here.
                    TimeField(w.from, tr("с"), { wins[i] = w.copy(from = it) }, Modifier.weight(1f))
                    TimeField(w.to, tr("по"), { wins[i] = w.copy(to = it) }, Modifier.weight(1f))
                    // Removing a window shifts every later window down by one index.
                    PanoIconButton(PanoIcons.trash, tr("Убрать окно"), { wins.removeAt(i) }, tint = Pano.colors.red)
                }
            }
        }
        Note(tr("Окно через полночь законно: 22:00…06:00 это ночная смена. Не больше 10 окон."))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PanoButton(tr("Окно"), {
                // The limit of 10 is enforced twice: the button is disabled at 10 and the click
                // handler checks again. A new window covers Monday to Friday ("1111100" in
                // WEEK_SHORT order), 08:00 to 20:00.
                if (wins.size < 10) wins.add(GateWindow("1111100", "08:00", "20:00"))
            }, icon = PanoIcons.plus, enabled = wins.size < 10)
            PanoButton(tr("Сохранить расписание"), {
                // The array is built from the local list at the moment of the click. Removing
                // every window sends an empty array.
                val arr = JSONArray(); wins.forEach { arr.put(it.toJson()) }
                // Raised before the launch and handed to saveSchedule as busyS, the same holder
                // the button's loading state reads.
                busy = true
                scope.launch { saveSchedule(row, arr, model, busyS) }
            }, variant = BtnVariant.Tinted, loading = busy)
        }
    }
}

/**
 * Lists the post's bound cameras with direction, relay choice, frame diagnostics and a recognition
 * toggle, plus an attach sheet and a detach dialog. Each control sends its change at once through
 * camerasCardUpdate and keeps no local form state. What a row shows changes only after the card
 * reloads.
 */
@Composable
private fun CamerasCard(vm: GateCardViewModel, card: GateCard) {
    val c = Pano.colors
    val scope = rememberCoroutineScope()
    val attachingS = remember { mutableStateOf(false) }; var attaching by attachingS
    var toDetach by remember { mutableStateOf<GateCam?>(null) }

    // Binds the scope and view model, so each control passes only its own one-field patch.
    fun update(cam: GateCam, patch: Map<String, Any>) = camerasCardUpdate(scope, vm, cam, patch)

    PanoCard(title = tr("Камеры"), trailing = {
        PanoButton(tr("Камера"), onClick = { attaching = true }, variant = BtnVariant.Tinted, icon = PanoIcons.plus)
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
                    // Inactive cameras get a muted badge next to the detach button.
                    if (!cam.isActive) PanoBadge(tr("выкл"), tone = Tone.Muted)
                    PanoIconButton(
                        PanoIcons.trash,
                        tr("Отвязать камеру"),
                        { toDetach = cam },
                        tint = c.red,
                    )
                }
                // The selected segment is cam.direction from the card, so it moves only after the
                // update succeeds and loadCard returns.
                PanoSegmented(
                    DIRECTIONS,
                    cam.direction,
                    { dir -> update(cam, mapOf("direction" to dir)) },
                )
                // The relay choice appears only when the post has more than one relay. The null
                // option means the post's default relay and is sent as an empty string. Choosing
                // relay id 42 sends "42".
                if (card.relays.size > 1) {
                    PanoSelect(
                        listOf<Pair<Long?, String>>(null to tr("Реле поста по умолчанию")) +
                            card.relays.map { it.id to it.name },
                        cam.relayId,
                        onSelect = { update(cam, mapOf("relay_id" to (it?.toString() ?: ""))) },
                    )
                }
                // Cameras without diagnostics show no statistics line.
                cam.diag?.let { d ->
                    DiagLine(d.asked, d.got, d.delivery, d.avgMs, d.plates, d.rejected)
                }
                // flag converts the toggle's Boolean into the form the API expects, as it does for
                // the other flags in this section.
                ToggleRow(
                    tr("Распознавать с этой камеры"),
                    cam.isActive,
                    { update(cam, mapOf("is_active" to flag(it))) },
                )
            }
        }
    }

    // Everything inside this block is composed only while the sheet is open, so its remembered
    // state is dropped when attaching turns false.
    if (attaching) {
        // К посту привязывается камера аккаунта, ещё не привязанная ни к одному посту.
        val free = vm.accountCameras.filter { it.id !in vm.boundCameraIds }
        // The initial choice is the first free camera at the moment the sheet opens, or null when
        // there is none. Because this state is dropped on close, reopening the sheet picks again.
        val camIdS = remember { mutableStateOf(free.firstOrNull()?.id) }; var camId by camIdS
        val dirS = remember {
            // Defaults to the post's needDir when it is non-blank, and to "in" otherwise.
            mutableStateOf(card.row.needDir.takeUnless { it.isNullOrBlank() } ?: "in")
        }
        var dir by dirS
        PanoSheet(
            title = tr("Привязать камеру"),
            onDismiss = { attaching = false },
            footer = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PanoButton(tr("Отмена"), onClick = { attaching = false }, variant = BtnVariant.Ghost, modifier = Modifier.weight(1f))
                    // This button receives the selection holders and attachingS, so it reads
                    // camIdS and dirS and can close the sheet itself.
                    CamerasCardAttachButton(scope, card, vm, camIdS, dirS, attachingS)
                }
            },
        ) {
            // With no free cameras, only the note is shown in place of the picker.
            if (free.isEmpty()) {
                Note(
                    tr("Свободных камер нет: все камеры аккаунта уже привязаны к постам. " +
                        "Одна камера смотрит в одну сторону на одном КПП.")
                )
            } else {
                FormLabel(tr("Камера"))
                PanoSelect(
                    options = free.map { c -> c.id to c.title + if (c.location.isNotBlank()) " · ${c.location}" else "" },
                    selected = camId,
                    onSelect = { camId = it },
                )
                FormLabel(tr("Смотрит на"))
                PanoSegmented(DIRECTIONS, dir, onSelect = { dir = it })
            }
        }
    }

    // A non-null toDetach is what keeps the dialog on screen.
    toDetach?.let { cam ->
        ConfirmDialog(
            title = tr("Отвязать камеру"),
            body = tr(
                "Отвязать «{name}» от поста? Сама камера останется в системе и на видеостене.",
                "name" to cam.name,
            ),
            confirmLabel = tr("Отвязать"),
            onConfirm = { camerasCardDetach(scope, cam, vm) },
            onDismiss = { toDetach = null },
            destructive = true,
        )
    }
}

// Saves the camera form and reloads the card; API errors are shown as a toast.
private fun camerasCardUpdate(
    scope: CoroutineScope,
    model: GateCardViewModel,
    cam: GateCam,
    map: Map<String, Any>
): Job = scope.launch {
    // The card is reloaded only after the update succeeds. On an ApiError the card keeps its
    // previous values and a toast explains the failure.
    try {
        DralelioApp.instance.api.gateCamUpdate(cam.id, map)
        model.loadCard()
    } catch (e: ApiError) {
        // Falls back to the generic failure text when the error carries no message.
        Toasts.error(e.message ?: tr("Не удалось"))
    }
}

/**
 * Starts the detach and does not return the Job, unlike camerasCardUpdate.
 */
private fun camerasCardDetach(scope: CoroutineScope, cam: GateCam, model: GateCardViewModel) {
    scope.launch { detachGateCam(cam, model) }
}

// Frame delivery statistics of a camera, joined into one line.
@Composable
private fun DiagLine(asked: Int, got: Int, percent: Double?, responseMs: Int?, plates: Int, rejected: Int) {
    // With no requests yet there is nothing to divide, so a single line replaces the statistics.
    if (asked == 0) {
        MonoText(tr("кадров ещё не запрашивали"))
        return
    }
    // Holds four optional parts; nulls are dropped before the parts are joined.
    val ss = arrayOfNulls<String>(4)
    // A missing percentage is shown as the not-available label rather than as a number.
    val s = percent?.let { num(it, 0) }
        ?: tr("н/д")
    // The delivery part and the plates part are always present. The response time appears only
    // when responseMs is non-null, and the rejected count only when it is above zero.
    ss[0] = tr("дошло {v}% ({got} из {asked})", "v" to s, "got" to got, "asked" to asked)
    ss[1] = responseMs?.let {
        tr("ответ {it} мс", "it" to it)
    }
    ss[2] = tr("номеров {plates}", "plates" to plates)
    ss[3] = if (rejected > 0) {
        tr("отсеяно рамок {rejected}", "rejected" to rejected)
    } else {
        null
    }
    // Example: asked 20, got 18, responseMs null, plates 5 and rejected 0 keep two parts, joined
    // by " · ".
    MonoText(listOfNotNull(*ss).joinToString(" · "))
}

@Composable
private fun RelaysCard(model: GateCardViewModel, card: GateCard) {
    // Shows the relay list and owns which sheet or dialog is open. The list content sets editing,
    // checkTarget or deleteTarget through the holders passed to it.
    val colors = Pano.colors
    // This scope is cancelled when RelaysCard leaves the composition, so an unfinished test
    // or delete started from a dialog stops with it.
    val scope = rememberCoroutineScope()
    // Holders rather than plain vars, because RelaysCardContent writes them to open the edit sheet
    // or one of the dialogs.
    val editingS = remember { mutableStateOf<GateRelay?>(null) }; var editing by editingS
    var creating by remember { mutableStateOf(false) }
    val checkTargetS = remember { mutableStateOf<GateRelay?>(null) }; var checkTarget by checkTargetS
    val deleteTargetS = remember { mutableStateOf<GateRelay?>(null) }; var deleteTarget by deleteTargetS

    PanoCard(
        title = tr("Реле"),
        trailing = {
            PanoButton(
                tr("Реле"),
                onClick = { creating = true },
                variant = BtnVariant.Tinted,
                enabled = true,
                icon = PanoIcons.plus,
            )
        }
    ) {
        RelaysCardContent(card, colors, editingS, checkTargetS, deleteTargetS)
    }

    // A null relay opens the sheet as a new-relay form.
    if (creating) RelaySheet(model, card, null, { creating = false })
    // A non-null editing opens the same sheet prefilled from that relay; closing it clears
    // editing.
    editing?.let { relay -> RelaySheet(model, card, relay) { editing = null } }
    // The test runs only after the user confirms in this dialog.
    checkTarget?.let { relay ->
        ConfirmDialog(
            title = tr("Проверить реле"),
            body = tr(
                "Реле «{name}» даст один импульс: за окном поднимется стрела. " +
                    "В журнал уйдёт ваше имя.",
                "name" to relay.name,
            ),
            confirmLabel = tr("Проверить"),
            onConfirm = { scope.launch { relayTestAndReload(relay, model) } },
            onDismiss = { checkTarget = null },
        )
    }
    deleteTarget?.let { relay ->
        ConfirmDialog(
            title = tr("Удалить реле"),
            body = tr(
                "Удалить «{name}»? Без реле пост не сможет открывать ворота.",
                "name" to relay.name,
            ),
            confirmLabel = tr("Удалить"),
            destructive = true,
            onConfirm = { scope.launch { deleteRelay(relay, model) } },
            onDismiss = { deleteTarget = null },
        )
    }
}

// Шторка настройки одного реле.
@Composable
private fun RelaySheet(
    model: GateCardViewModel,
    card: GateCard,
    relay: GateRelay?,
    onClose: () -> Unit,
) {
    // The scope belongs to the sheet, so closing the sheet cancels an unfinished save.
    val scope = rememberCoroutineScope()
    // Если сервер не прислал список драйверов — запасной список.
    val kinds = card.relayKinds.ifEmpty {
        listOf(
            "dingtian" to "Dingtian",
            "http" to "HTTP",
            "modbus" to "Modbus TCP",
            "dryrun" to tr("Сухой прогон"),
        )
    }
    // Remembered without a key. The sheet is composed only while open, so each opening starts the
    // fields again from the relay or from the defaults: port 80, channel 1, unit 1, pulse 0.5,
    // active.
    val nameS = remember { mutableStateOf(relay?.name ?: tr("Шлагбаум")) }; var name by nameS
    val kindS = remember { mutableStateOf(relay?.kind ?: "dingtian") }; var kind by kindS
    val hostS = remember { mutableStateOf(relay?.host ?: "") }; var host by hostS
    val portS = remember { mutableStateOf((relay?.port ?: 80).toString()) }; var port by portS
    val channelS = remember { mutableStateOf((relay?.channel ?: 1).toString()) }; var channel by channelS
    val unitS = remember { mutableStateOf((relay?.unit ?: 1).toString()) }; var unit by unitS
    val urlS = remember { mutableStateOf(relay?.url ?: "") }; var url by urlS
    val closeUrlS = remember { mutableStateOf(relay?.closeUrl ?: "") }; var closeUrl by closeUrlS
    // A blank stored method falls back to GET.
    val methodS = remember { mutableStateOf(relay?.method?.takeIf { it.isNotBlank() } ?: "GET") }; var method by methodS
    // Always starts empty, even for a relay that has a password. An empty value means the password
    // is not sent.
    val passwordS = remember { mutableStateOf("") }; var password by passwordS
    val clearPasswordS = remember { mutableStateOf(false) }; var clearPassword by clearPasswordS
    // Held as text, so the save can accept a comma as the decimal separator.
    val pulseSecS = remember { mutableStateOf(num(relay?.pulseSec ?: 0.5, 1)) }; var pulseSec by pulseSecS
    val activeS = remember { mutableStateOf(relay?.isActive ?: true) }; var active by activeS
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val errS = remember { mutableStateOf<String?>(null) }; var err by errS

    PanoSheet(
        title = if (relay == null) tr("Новое реле") else tr("Реле «{name}»", "name" to relay.name),
        onDismiss = onClose,
        true,
        footer = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PanoButton(tr("Отмена"), variant = BtnVariant.Ghost, onClick = onClose, modifier = Modifier.weight(1f))
                // The sheet closes only after the save returns; on an error it stays open and
                // shows the message.
                RelaySheetButton(
                    scope, busyS, errS, nameS, kindS, hostS, portS, channelS, unitS, urlS, closeUrlS,
                    methodS, pulseSecS, activeS, passwordS, clearPasswordS, card, relay, model, onClose,
                )
            }
        },
    ) {
        FormLabel(tr("Название"))
        PanoTextField(name, { name = it }, autoFocus = true)
        FormLabel(tr("Тип"))
        PanoSelect(options = kinds, selected = kind, onSelect = { kind = it })
        // Only the fields of the chosen kind are shown. Values typed for other kinds are kept in
        // state and are still sent by relaySheetSave.
        when (kind) {
            "http" -> {
                FormLabel(tr("Адрес открытия"))
                PanoTextField(url, { url = it }, placeholder = "http://…/on", keyboardType = KeyboardType.Uri, mono = true)
                FormLabel(tr("Адрес закрытия"))
                PanoTextField(closeUrl, { closeUrl = it }, placeholder = tr("не обязательно"), keyboardType = KeyboardType.Uri, mono = true)
                FormLabel(tr("Метод"))
                PanoSegmented(
                    options = listOf("GET" to "GET", "POST" to "POST"),
                    selected = method,
                    onSelect = { method = it },
                )
            }
            "dingtian", "modbus" -> {
                FormLabel(tr("Адрес реле"))
                PanoTextField(
                    host, { host = it },
                    placeholder = tr("адрес, доступный серверу"),
                    keyboardType = KeyboardType.Uri,
                    mono = true,
                )
                Note(
                    tr("Команду на реле шлёт наш сервер, а не телефон: адрес во внутренней сети площадки (192.168.x.x) не подойдёт, с сервера туда пути нет."),
                    kind = NoteKind.Warn,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        FormLabel(tr("Порт"))
                        // Port, channel and unit accept digits only.
                        PanoTextField(port, { port = it.filter(Char::isDigit) }, keyboardType = KeyboardType.Number, mono = true)
                    }
                    Column(Modifier.weight(1f)) {
                        FormLabel(tr("Канал (с 1)"))
                        PanoTextField(channel, { channel = it.filter(Char::isDigit) }, keyboardType = KeyboardType.Number, mono = true)
                    }
                    // The device number field appears only for Modbus relays.
                    if (kind == "modbus") {
                        Column(Modifier.weight(1f)) {
                            FormLabel(tr("Устройство"))
                            PanoTextField(unit, { unit = it.filter(Char::isDigit) }, keyboardType = KeyboardType.Number, mono = true)
                        }
                    }
                }
                if (kind == "dingtian") {
                    FormLabel(tr("Пароль реле"))
                    PanoTextField(
                        password,
                        { password = it; if (it.isNotEmpty()) clearPassword = false },
                        placeholder = if (relay?.hasPassword == true)
                            tr("задан, пусто = не менять") else tr("если задан"),
                        password = true,
                    )
                    // The clear option exists only when the relay already has a password.
                    if (relay?.hasPassword == true) {
                        ToggleRow(
                            title = tr("Снять пароль"),
                            checked = clearPassword,
                            onChange = { clearPassword = it; if (it) password = "" },
                        )
                    }
                }
            }
            else -> Note(tr("Сухой прогон: реле нет, «Открыть» только пишет журнал. Годится, пока монтажник не подключил железо."))
        }
        // Для сухого прогона импульс не показывается.
        if (kind != "dryrun") {
            // Hidden for a dry run, but the stored pulse value is still sent.
            FormLabel(tr("Импульс, с"))
            PanoTextField(pulseSec, { pulseSec = it }, keyboardType = KeyboardType.Decimal, mono = true)
            Note(tr("Сколько реле держит контакт. Закрывает его сервер отдельной задачей, а не телефон."))
        }
        ToggleRow(
            title = tr("Реле включено"),
            checked = active,
            onChange = { active = it },
        )
        // The error from the last save, if any, is shown at the bottom of the sheet.
        err?.let { Note(it, kind = NoteKind.Err) }
    }
}

// Posts the relay form, then reloads the card and closes the sheet.
internal fun relaySheetSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>, err: MutableState<String?>,
    name: MutableState<String>, kind: MutableState<String>,
    host: MutableState<String>, port: MutableState<String>,
    channel: MutableState<String>, unit: MutableState<String>,
    url: MutableState<String>, closeUrl: MutableState<String>,
    method: MutableState<String>, pulse: MutableState<String>,
    active: MutableState<Boolean>,
    password: MutableState<String>, passwordClear: MutableState<Boolean>,
    card: GateCard, editing: GateRelay?, model: GateCardViewModel,
    onSaved: () -> Unit,
) {
    // Set synchronously before the launch, so the button shows progress from the click onward.
    busy.value = true; err.value = null
    // Every field is sent for every kind, as trimmed strings. Numbers are not checked here. A
    // pulse of "0,5" is sent as "0.5".
    val f = mutableMapOf<String, Any?>(
        "name" to name.value.trim(),
        "kind" to kind.value,
        "host" to host.value.trim(),
        "port" to port.value.trim(),
        "channel" to channel.value.trim(),
        "unit" to unit.value.trim(),
        "url" to url.value.trim(),
        "close_url" to closeUrl.value.trim(),
        "method" to method.value,
        "pulse_sec" to pulse.value.replace(',', '.').trim(),
        "is_active" to flag(active.value),
    )
    // The password is sent only when non-empty and is not trimmed.
    if (password.value.isNotEmpty()) f["password"] = password.value
    // Sent as "1" when the clear toggle is on.
    if (passwordClear.value) f["password_clear"] = "1"

    scope.launch {
        try {
            // A null editing is the new-relay case; the toast text below follows the same choice.
            DralelioApp.instance.api.gateRelaySave(card.row.id, editing?.id, f)
            Toasts.ok(if (editing == null) tr("Реле добавлено") else tr("Сохранено"))
            // The sheet closes only after the save and the reload both succeed. On an ApiError the
            // message goes to err and the sheet stays open. The finally block lowers busy on every
            // outcome, including cancellation.
            model.loadCard(); onSaved()
        } catch (e: ApiError) { err.value = e.message }
        finally { busy.value = false }
    }
}

/** Карточка вебхука внешней камеры: адрес, копирование и смена секрета с подтверждением. */
@Composable
private fun HookCard(model: GateCardViewModel, card: GateCard) {
    // Needed for the clipboard service used by copy.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Адрес пересоздаётся, когда карточка приносит новый hookUrl.
    val hook = remember(card.hookUrl) { mutableStateOf(card.hookUrl) }
    // Controls whether the rotate confirmation dialog is shown.
    val confirm = remember { mutableStateOf(false) }

    PanoCard(
        title = tr("Вебхук внешней камеры"),
    ) {
        Note(tr("Для ANPR-камеры Hikvision или Dahua, что уже висит на воротах: она сама присылает номер POST-запросом (поле plate, направление direction, уверенность confidence), и пост работает без единого кадра по сети."))
        MonoText(hook.value, Pano.colors.text, 11)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PanoButton(
                text = tr("Скопировать"),
                onClick = { copy(ctx, hook.value); Toasts.ok(tr("Адрес скопирован")) },
                small = true,
            )
            PanoButton(
                text = tr("Новый секрет"),
                onClick = { confirm.value = true },
                variant = BtnVariant.Ghost,
                small = true,
            )
        }
    }

    // The secret changes only after this confirmation, because the old URL stops working.
    if (confirm.value) {
        ConfirmDialog(
            title = tr("Новый секрет вебхука"),
            body = tr("Прежний адрес перестанет работать сразу: камеру на воротах придётся перенастроить."),
            confirmLabel = tr("Сменить"),
            onConfirm = {
                // A failed rotation keeps displaying the previous URL.
                scope.launch { rotateGateHook(card, hook) }
            },
            onDismiss = { confirm.value = false },
            destructive = true,
        )
    }
}
