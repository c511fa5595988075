package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.GateRelay
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.ButtonKind
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PIcon
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.num
import kotlinx.coroutines.launch

// Шторка настройки одного реле.
@Composable
private fun RelaySheet(
    model: GateCardViewModel,
    card: GateCard,
    relay: GateRelay?,
    onClose: () -> Unit,
) {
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
    // The fields are remembered without keys, so they are seeded from relay once and keep their
    // edits if a different relay is passed while the sheet stays open.
    var name by remember { mutableStateOf(relay?.name ?: tr("Шлагбаум")) }
    var kind by remember { mutableStateOf(relay?.kind ?: "dingtian") }
    var host by remember { mutableStateOf(relay?.host ?: "") }
    var port by remember { mutableStateOf((relay?.port ?: 80).toString()) }
    var channel by remember { mutableStateOf((relay?.channel ?: 1).toString()) }
    var unit by remember { mutableStateOf((relay?.unit ?: 1).toString()) }
    var url by remember { mutableStateOf(relay?.url ?: "") }
    var closeUrl by remember { mutableStateOf(relay?.closeUrl ?: "") }
    // A blank stored method is treated as GET, so the segmented control always has a selection.
    var method by remember { mutableStateOf(relay?.method?.takeIf { it.isNotBlank() } ?: "GET") }
    // The stored password is never loaded into the field, so it always starts empty; the
    // placeholder tells the user that empty means keep it.
    var password by remember { mutableStateOf("") }
    // Typing a password resets this flag, and turning the flag on empties the password, so both
    // are never set at the same time.
    var clearPassword by remember { mutableStateOf(false) }
    var pulseSec by remember { mutableStateOf(num(relay?.pulseSec ?: 0.5, 1)) }
    var active by remember { mutableStateOf(relay?.isActive ?: true) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    PanoSheet(
        title = if (relay == null) tr("Новое реле") else tr("Реле «{name}»", "name" to relay.name),
        onDismiss = onClose,
        true,
        footer = {
            PanoButton(tr("Отмена"), kind = ButtonKind.Outline, onClick = onClose, modifier = Modifier.weight(1f))
            PanoButton(
                label = tr("Сохранить"),
                icon = PIcon.Unlock,
                busy = busy,
                modifier = Modifier.weight(1.3f),
                onClick = {
                    err = null
                    busy = true
                    scope.launch {
                        try {
                            if (relay == null) {
                                model.addRelay(
                                    uid = card.uid,
                                    name = name.trim(),
                                    kind = kind,
                                    host = host.trim(),
                                    port = port.toIntOrNull() ?: 80,
                                    channel = channel.toIntOrNull() ?: 1,
                                    unit = unit.toIntOrNull() ?: 1,
                                    url = url.trim(),
                                    closeUrl = closeUrl.trim(),
                                    method = method,
                                    password = password,
                                    pulseSec = pulseSec.toDoubleOrNull() ?: 0.5,
                                )
                            } else {
                                // An existing relay falls back to its stored values instead, so a
                                // blank port keeps relay.port rather than resetting to 80.
                                model.updateRelay(
                                    relayId = relay.id,
                                    name = name.trim(),
                                    kind = kind,
                                    host = host.trim(),
                                    port = port.toIntOrNull() ?: relay.port,
                                    channel = channel.toIntOrNull() ?: relay.channel,
                                    unit = unit.toIntOrNull() ?: relay.unit,
                                    url = url.trim(),
                                    closeUrl = closeUrl.trim(),
                                    method = method,
                                    password = password,
                                    clearPassword = clearPassword,
                                    pulseSec = pulseSec.toDoubleOrNull() ?: relay.pulseSec,
                                    active = active,
                                )
                            }
                            // The sheet closes only after the save returns; on an exception it
                            // stays open and shows the message.
                            onClose()
                        } catch (e: Exception) {
                            err = e.message ?: tr("Не удалось сохранить")
                        } finally {
                            // This runs after success and failure alike, so the button never stays
                            // stuck busy.
                            busy = false
                        }
                    }
                },
            )
        },
    ) {
        FormLabel(tr("Название"))
        PanoTextField(name, { name = it }, autoFocus = true)
        FormLabel(tr("Тип"))
        PanoSelect(options = kinds, selected = kind, onSelect = { kind = it })
        // Only the fields for the chosen kind are shown, but every field is still sent on save,
        // including values typed before the kind was switched.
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
                        // Non-digits are dropped, but the field can still be empty, and then the
                        // save falls back to a default or stored value.
                        PanoTextField(port, { port = it.filter(Char::isDigit) }, keyboardType = KeyboardType.Number, mono = true)
                    }
                    Column(Modifier.weight(1f)) {
                        FormLabel(tr("Канал (с 1)"))
                        PanoTextField(channel, { channel = it.filter(Char::isDigit) }, keyboardType = KeyboardType.Number, mono = true)
                    }
                    // The unit field is shown only for modbus, yet unit is sent for every kind.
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
                        secret = true,
                    )
                    // This toggle appears only when a password is already stored, so a new relay
                    // can never ask to clear one.
                    if (relay?.hasPassword == true) {
                        ToggleRow(
                            label = tr("Снять пароль"),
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
            FormLabel(tr("Импульс, с"))
            PanoTextField(pulseSec, { pulseSec = it }, keyboardType = KeyboardType.Decimal, mono = true)
            Note(tr("Сколько реле держит контакт. Закрывает его сервер отдельной задачей, а не телефон."))
        }
        ToggleRow(
            label = tr("Реле включено"),
            checked = active,
            onChange = { active = it },
        )
        err?.let { Note(it, kind = NoteKind.Err) }
    }
}
