/*
 * Shows a sheet form that either registers a new tracker or edits the one passed in, chosen by
 * whether device is null. Every field lives in remembered Compose state seeded from device or
 * initialPhone, and the footer's Save button reads that state to call onCreate or onUpdate. In
 * create mode the identifier's digit count must match the length needed for the selected protocol.
 * A mismatch sets error, which marks the identifier field invalid and shows a note at the bottom.
 * Editing the protocol or the identifier clears the error.
 */
package com.dralelio.smartvision.ui.tracking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.ToggleRow

/**
 * Форма добавления/редактирования трекера.
 *
 * Создание: протокол → идентификатор (ID терминала для jt808, иначе IMEI;
 * длина из idLength). Редактирование: название, госномер, заметка,
 * активность. Протокол и идентификатор при редактировании не показываются.
 */
@Composable
fun TrackerEditSheet(
    device: TrackerDevice?,
    initialPhone: String,
    protocols: List<Pair<String, String>>,
    idLength: Map<String, Int>,
    onClose: () -> Unit,
    onCreate: (protocol: String, phone: String, name: String, plate: String, note: String) -> Unit,
    onUpdate: (name: String, plate: String, note: String, isActive: Boolean) -> Unit,
) {
    val isEdit = device != null
    // When protocols is empty, this fallback list is used, so protocolOptions.first() below always
    // has an entry to take.
    val protocolOptions = protocols.ifEmpty {
        listOf("jt808" to "Carvis", "flex" to tr("Навтелеком"), "wialon" to "Wialon IPS")
    }
    // remember has no keys, so these values are captured on first composition only; a later change
    // to device or initialPhone is not picked up while the sheet stays composed.
    var protocol by remember { mutableStateOf(device?.protocol ?: protocolOptions.first().first) }
    var phone by remember { mutableStateOf(initialPhone) }
    var name by remember { mutableStateOf(device?.name ?: "") }
    var plate by remember { mutableStateOf(device?.plate ?: "") }
    var note by remember { mutableStateOf(device?.note ?: "") }
    var active by remember { mutableStateOf(device?.isActive ?: true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition from the current protocol; for example, jt808 missing from
    // idLength gives 12, and any other missing protocol gives 15.
    val need = idLength[protocol]
        ?: if (protocol == "jt808") 12 else 15   // резерв, если длина для протокола не задана

    // isEdit is true only when device is non-null, so the !! cannot throw here.
    val title = if (isEdit) tr("Прибор «{title}»", "title" to device!!.title)
                else tr("Новый прибор")

    PanoSheet(
        title = title,
        onDismiss = onClose,
        footer = {
            PanoButton(tr("Сохранить"), onClick = {
                if (!isEdit) {
                    // Non-digits are dropped before counting, so "86 1234-5678 90123" counts as 15
                    // digits; the stripped digits, not the raw text, go to onCreate.
                    val digits = phone.filter { it.isDigit() }
                    if (digits.length != need) {
                        error = (if (protocol == "jt808") tr("ID терминала") else tr("IMEI прибора")) +
                            tr(": нужно {need} цифр", "need" to need)
                        // Leaves only the click lambda, without calling onCreate, so the sheet
                        // stays open showing the error.
                        return@PanoButton
                    }
                    onCreate(protocol, digits, name.trim(), plate.trim(), note.trim())
                } else {
                    // Edit mode does no validation, and trimmed empty strings are passed through
                    // unchanged.
                    onUpdate(name.trim(), plate.trim(), note.trim(), active)
                }
            }, variant = BtnVariant.Primary, fullWidth = true)
        },
    ) {
        if (!isEdit) {
            FormLabel(tr("Протокол"))
            PanoSelect(protocolOptions, protocol,
                onSelect = { protocol = it; error = null })

            FormLabel(if (protocol == "jt808") tr("ID терминала") else "IMEI")
            PanoTextField(phone, onValueChange = { phone = it; error = null },
                placeholder = tr("{need} цифр", "need" to need),
                keyboardType = KeyboardType.Number, mono = true, invalid = error != null)
        }

        FormLabel(tr("Название"))
        PanoTextField(name, onValueChange = { name = it }, placeholder = tr("Например, «Газель 12»"),
            capitalize = true)

        FormLabel(tr("Госномер"))
        PanoTextField(plate, onValueChange = { plate = it }, placeholder = "А123ВС77", mono = true)

        FormLabel(tr("Заметка"))
        PanoTextField(note, onValueChange = { note = it }, placeholder = tr("Для своих"),
            singleLine = false, minLines = 2)

        // The active toggle exists only in edit mode; onCreate takes no active flag.
        if (isEdit) {
            ToggleRow(tr("Активен"), active, { active = it },
                hint = tr("Выключенный прибор не показывается на карте, его данные сохраняются"))
        }

        error?.let { Note(it, kind = NoteKind.Err) }
    }
}
