/*
 * Creates or edits a retranslator record. A LaunchedEffect loads the device list, then the
 * existing record, then its enabled trackers, and puts them into MutableState holders owned by the
 * composable. The body shows a spinner or an error until loaded, then form cards, with an auth
 * card picked by the selected protocol. The top bar wraps the same holders in
 * RetransEditTopBarContent, whose button calls retransEditScreenSave. Because the holders are
 * passed by reference, the save reads whatever the fields last wrote. The save checks the form,
 * builds a map and launches the API request on the screen's scope, switching busy on and off
 * around it.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.data.api.RetransDicts
import com.dralelio.smartvision.data.api.Retranslator
import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.data.api.live
import com.dralelio.smartvision.data.api.retranslatorObjects
import com.dralelio.smartvision.data.api.retranslatorSave
import com.dralelio.smartvision.data.api.retranslators
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.CheckRow
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.ToggleRow

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * Создание/редактирование ретранслятора. Если [id] == `null`, создаётся новый.
 */
@Composable
fun RetransEditScreen(id: Long?, onBack: () -> Unit, onSaved: (Long) -> Unit) {
    val app = DralelioApp.instance
    // Built once per composition lifetime from the boot data; remember has no key, so later
    // changes to boot do not rebuild it.
    val dicts = remember { RetransDicts.from(app.boot?.raw) }
    val scope = rememberCoroutineScope()

    // A new record starts loaded so the empty form shows at once; an edit flips to true only after
    // the record is found and copied into the fields.
    val loaded = remember { mutableStateOf(id == null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val devices = remember { mutableStateOf<List<TrackerDevice>?>(null) }
    val source = remember { mutableStateOf<Retranslator?>(null) }

    val name = remember { mutableStateOf("") }
    // Defaults to the first protocol entry; first() throws on an empty list, so dicts.protocols
    // must have at least one entry.
    val protocol = remember { mutableStateOf(dicts.protocols.first().first) }
    val host = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("") }
    val dispatcher = remember { mutableStateOf("") }
    val reauth = remember { mutableStateOf("0") }
    val password = remember { mutableStateOf("") }
    val clearPassword = remember { mutableStateOf(false) }
    // Falls back to "1.1" when the dictionaries list no IPS versions.
    val ipsVersion = remember { mutableStateOf(dicts.ipsVersions.firstOrNull()?.first ?: "1.1") }
    val allTrackers = remember { mutableStateOf(true) }
    val chosen = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Stays false for an edit until the composition request succeeds; save sends tracker_ids only
    // when this is true, so an unread composition is not overwritten.
    val compositionKnown = remember { mutableStateOf(id == null) }
    val note = remember { mutableStateOf("") }

    // Set by save around the request and read by the top-bar button as its loading state.
    val busy = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }

    // Keyed on id, so a different id restarts the three steps in order: devices, record,
    // composition.
    LaunchedEffect(id) {
        try {
            // Unauthorized and suspended leave devices null, so the tracker list keeps spinning;
            // any other ApiError sets an empty list, which shows the "no devices" note instead.
            devices.value = app.api.live().devices
        } catch (e: ApiUnauthorized) {
            // список приборов остаётся незагруженным
        } catch (e: ApiSuspended) {
        } catch (e: ApiError) {
            devices.value = emptyList()
        }
        // A new record has nothing more to load.
        if (id == null) return@LaunchedEffect
        try {
            // Looks up the record by id in the list returned for "all"; no match shows a not-found
            // error in place of the form.
            val r = app.api.retranslators("all").firstOrNull { it.id == id }
            if (r == null) {
                loadError.value = tr("Ретранслятор не найден")
                return@LaunchedEffect
            }
            source.value = r
            name.value = r.name
            protocol.value = r.protocol
            host.value = r.host
            port.value = r.port.toString()
            // A dispatcher id of 0 or less becomes an empty field, so the placeholder shows; for
            // example 0 gives "" and 42 gives "42".
            dispatcher.value = if (r.dispatcherId > 0) r.dispatcherId.toString() else ""
            reauth.value = r.reauthMin.toString()
            // A blank stored version keeps the default chosen from the dictionaries.
            ipsVersion.value = r.ipsVersion.ifBlank { ipsVersion.value }
            allTrackers.value = r.allTrackers
            note.value = r.note
            // Set after every field is filled, so the form first appears with the record's values.
            loaded.value = true
        } catch (e: ApiUnauthorized) {
            // Returns with loaded false and loadError null, so the spinner stays; the same holds
            // for the suspended case below.
            return@LaunchedEffect
        } catch (e: ApiSuspended) {
            return@LaunchedEffect
        } catch (e: ApiError) {
            // Other API errors replace the spinner with the error message.
            loadError.value = e.message
            return@LaunchedEffect
        }
        // Runs only after the record loaded; a failure of any listed type leaves chosen empty and
        // compositionKnown false.
        try {
            val o = app.api.retranslatorObjects(id)
            // Only enabled objects count as chosen; disabled ones are dropped from the set that
            // save later sends.
            chosen.value = o.objects.filter { it.isEnabled }.map { it.trackerId }.toSet()
            compositionKnown.value = true
        } catch (e: ApiError) {
            // состав не прочитан: compositionKnown остаётся false
        } catch (e: ApiUnauthorized) {
        } catch (e: ApiSuspended) {
        }
    }

    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // An edit shows the record's name in the title, empty until the record arrives.
        PanoTopBar(
            title = if (id == null) tr("Новый ретранслятор")
            else tr("Ретранслятор «{v}»", "v" to (source.value?.name ?: "")),
            onBack = onBack,
            actions = {
                with(RetransEditTopBarContent(id, scope, app, onSaved, loaded, name, saveError, host, port, protocol,
                    dispatcher, reauth, ipsVersion, note, allTrackers, password, clearPassword, compositionKnown, chosen, busy)) { invoke() }
            },
        )
        // Until loaded, shows either the load error or a spinner, and return@Column skips the
        // whole form.
        if (!loaded.value) {
            val err = loadError.value
            if (err != null) {
                Note(err, NoteKind.Err, modifier = Modifier.padding(16.dp))
            } else {
                PanoSpinner(tr("Загрузка"))
            }
            return@Column
        }
        // weight(1f) gives the form the height left under the top bar; imePadding keeps the
        // focused field above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shows the last validation or API error from save at the top of the form.
            saveError.value?.let { Note(it, NoteKind.Err) }
            PanoCard(title = tr("Канал")) {
                with(RetransEditScreenContent(dicts, name, protocol, host, port)) { invoke() }
            }
            // The auth card depends on the protocol's auth kind; any other kind shows no auth
            // card. Values typed into a card that is then hidden stay in state and are still sent
            // by save.
            when (dicts.authKind(protocol.value)) {
                "dispatcher" -> PanoCard(title = tr("Авторизация EGTS")) {
                    FormLabel(tr("ID диспетчера"))
                    // Keeps digits only, at most 10; for example "12a345" becomes "12345".
                    PanoTextField(dispatcher.value, { dispatcher.value = it.filter { c -> c.isDigit() }.take(10) }, placeholder = tr("выдаёт принимающая сторона"), keyboardType = KeyboardType.Number, mono = true)
                    FormLabel(tr("Переавторизация, мин"))
                    // Digits only, at most 6; an empty field is sent as "0" by save.
                    PanoTextField(reauth.value, { reauth.value = it.filter { c -> c.isDigit() }.take(6) }, placeholder = "0", keyboardType = KeyboardType.Number, mono = true)
                    Note(tr("0: авторизоваться один раз на соединение. Частые переавторизации многие приёмники считают подозрительными."))
                }
                "password" -> PanoCard(title = tr("Вход Wialon IPS")) {
                    FormLabel(tr("Пароль объекта"))
                    // Typing any text turns off the clear-password toggle, so a new password and a
                    // clear request are not both set from this field.
                    PanoTextField(
                        value = password.value,
                        onValueChange = { password.value = it; if (it.isNotEmpty()) clearPassword.value = false },
                        placeholder = if (source.value?.hasPassword == true) tr("задан, пусто = не менять")
                        else tr("если приёмник его требует"),
                        password = true,
                    )
                    // The clear toggle appears only when the stored record has a password;
                    // switching it on empties the password field.
                    if (source.value?.hasPassword == true) {
                        ToggleRow(
                            title = tr("Снять пароль"),
                            checked = clearPassword.value,
                            onChange = { clearPassword.value = it; if (it) password.value = "" },
                        )
                    }
                    FormLabel(tr("Версия протокола"))
                    PanoSelect(
                        options = dicts.ipsVersions,
                        selected = ipsVersion.value,
                        onSelect = { ipsVersion.value = it },
                    )
                    Note(tr("Это протокол прибора Wialon IPS, а не Wialon Retranslator: приёмник, ждущий второго, наших строк не поймёт."))
                }
            }
            PanoCard(title = tr("Какие приборы отдавать")) {
                ToggleRow(
                    title = tr("Все приборы аккаунта"),
                    checked = allTrackers.value,
                    onChange = { allTrackers.value = it },
                    hint = tr("новая машина попадёт в канал сама"),
                )
                // The per-device list appears only when not all trackers are sent.
                if (!allTrackers.value) {
                    val list = devices.value
                    // Cases are checked in order: devices not loaded, no devices, composition
                    // unread (a warning, nothing editable), then one checkbox per device.
                    when {
                        list == null -> PanoSpinner(tr("Загрузка приборов"))
                        list.isEmpty() -> Note(tr("В аккаунте нет приборов."), NoteKind.Plain)
                        !compositionKnown.value -> Note(tr("Состав канала не прочитался: он останется как был."), NoteKind.Warn)
                        else -> list.forEach { d ->
                            val dname = d.name.ifBlank { d.phone }
                            // Joins the non-blank plate and phone; for example plate "A1" with a
                            // blank phone gives "A1", and both present give "A1 · phone".
                            val sub = listOf(d.plate, d.phone).filter { it.isNotBlank() }.joinToString(" · ")
                            // Checking adds the device id to the set and unchecking removes it;
                            // being a set, repeated checks add no duplicates.
                            CheckRow(
                                title = dname,
                                hint = sub,
                                checked = chosen.value.contains(d.id),
                                onChange = { checked ->
                                    chosen.value = if (checked) chosen.value + d.id else chosen.value - d.id
                                },
                            )
                        }
                    }
                }
            }
            // Free-text note on several lines, trimmed when saved.
            PanoCard(title = tr("Заметка")) {
                PanoTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    placeholder = tr("кому, по какому договору"),
                    singleLine = false,
                    minLines = 2,
                )
            }
        }
    }
}

/**
 * Checks the form and sends it: create when [id] is null, else update. The states are the edit
 * screen's; [onSaved] gets the saved id.
 */
internal fun retransEditScreenSave(
    scope: CoroutineScope, name: MutableState<String>, saveError: MutableState<String?>, host: MutableState<String>,
    port: MutableState<String>, protocol: MutableState<String>, dispatcher: MutableState<String>,
    reauth: MutableState<String>, ipsVersion: MutableState<String>, note: MutableState<String>,
    allTrackers: MutableState<Boolean>, password: MutableState<String>, clearPassword: MutableState<Boolean>,
    compositionKnown: MutableState<Boolean>, chosen: MutableState<Set<Long>>, busy: MutableState<Boolean>,
    app: DralelioApp, id: Long?, onSaved: (Long) -> Unit,
) {
    // Checks run in order name, host, port; the first failure sets saveError and returns before
    // busy or the request are touched.
    if (name.value.isBlank()) {
        saveError.value = tr("Укажите название")
        return
    }
    if (host.value.isBlank()) {
        saveError.value = tr("Укажите адрес приёмника")
        return
    }
    val portNum = port.value.toIntOrNull()
    // A non-number or out-of-range port is rejected: "80a", "0" and "70000" fail, "443" passes.
    if (portNum == null || portNum !in 1..65535) {
        saveError.value = tr("Порт: число от 1 до 65535")
        return
    }
    // All values are strings except port, which is an Int; dispatcher_id is sent even when empty,
    // and the boolean goes as the text "true" or "false".
    val form = mutableMapOf<String, Any>(
        "name" to name.value.trim(),
        "protocol" to protocol.value,
        "host" to host.value.trim(),
        "port" to portNum,
        "dispatcher_id" to dispatcher.value.trim(),
        "reauth_min" to reauth.value.trim().ifBlank { "0" },
        "ips_version" to ipsVersion.value,
        "note" to note.value.trim(),
        "all_trackers" to if (allTrackers.value) "true" else "false",
    )
    // A blank password is not sent at all, which leaves the stored one unchanged; a non-blank one
    // is trimmed.
    if (password.value.isNotBlank()) {
        form["password"] = password.value.trim()
    }
    // Sent only when the user asked to remove the stored password.
    if (clearPassword.value) {
        form["password_clear"] = "true"
    }
    // состав шлём только если он был прочитан, иначе он остаётся как был
    if (!allTrackers.value && compositionKnown.value) {
        // The chosen ids go as one JSON array string, for example ids 3 and 7 give "[3,7]", in the
        // set's iteration order.
        form["tracker_ids"] = JSONArray(chosen.value.toList()).toString()
    }
    // busy goes up before the launch and saveError clears, so an earlier error disappears while
    // the request runs.
    busy.value = true
    saveError.value = null
    scope.launch {
        try {
            // A null id creates a record; otherwise the record with that id is updated.
            val saved = app.api.retranslatorSave(id, form)
            Toasts.ok(if (id == null) tr("Ретранслятор создан") else tr("Сохранено"))
            // Passes the id from the response, else the edited id, else 0L, so a create whose
            // response has no record reports 0.
            onSaved(saved?.id ?: id ?: 0L)
        } catch (e: ApiUnauthorized) {
        } catch (e: ApiSuspended) {
        } catch (e: ApiError) {
            // Only general API errors show a message; unauthorized and suspended end without one.
            saveError.value = e.message
        } finally {
            // In finally, so busy drops on success, on every caught error and when the coroutine
            // is cancelled.
            busy.value = false
        }
    }
}

/**
 * Holds the screen's state holders so the top-bar action can be a RowScope extension, called
 * through with(...) { invoke() }; a new instance is built on each recomposition of the actions
 * slot.
 */
private class RetransEditTopBarContent(
    private val id: Long?,
    private val scope: CoroutineScope,
    private val app: DralelioApp,
    private val onSaved: (Long) -> Unit,
    private val loaded: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val protocol: MutableState<String>,
    private val dispatcher: MutableState<String>,
    private val reauth: MutableState<String>,
    private val ipsVersion: MutableState<String>,
    private val note: MutableState<String>,
    private val allTrackers: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val clearPassword: MutableState<Boolean>,
    private val compositionKnown: MutableState<Boolean>,
    private val chosen: MutableState<Set<Long>>,
    private val busy: MutableState<Boolean>
) {
    // Save/create button in the top bar, shown only once the form data has been loaded.
    @Composable
    operator fun RowScope.invoke() {
        if (loaded.value) {
            val saveLabel = if (id == null) tr("Создать") else tr("Сохранить")
            // The state holders are not keys because the lambda reads their current values only
            // when clicked; only scope, app, id and onSaved rebuild it.
            val onClick: () -> Unit = remember(scope, app, id, onSaved) {
                { retransEditScreenSave(scope, name, error, host, port, protocol, dispatcher, reauth, ipsVersion, note, allTrackers, password, clearPassword, compositionKnown, chosen, busy, app, id, onSaved) }
            }
            // The label reads create or save depending on id, and loading follows busy as set by
            // retransEditScreenSave.
            PanoButton(
                text = saveLabel,
                onClick = onClick,
                variant = BtnVariant.Primary,
                enabled = true,
                loading = busy.value,
            )
        }
    }
}
