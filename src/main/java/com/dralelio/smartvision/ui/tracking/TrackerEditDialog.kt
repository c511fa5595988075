/*
 * A Compose dialog adds a new tracker device when device is null, or edits the given one
 * otherwise. Each field is held in local state, seeded from the device or from initialPhone and
 * changed by the text fields and the switch. On confirm, the trimmed values and the active flag
 * are handed to onSubmit, and dismissing calls onDismiss and drops the edits. The dialog never
 * hides itself, so whether it stays on screen after either button is up to the caller.
 */
package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.PanoSwitch
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.theme.Pano

@Composable
fun TrackerEditDialog(
    device: TrackerDevice?,
    initialPhone: String,
    onDismiss: () -> Unit,
    onSubmit: (phone: String, name: String, plate: String, note: String, isActive: Boolean) -> Unit
) {
    // isEdit picks the title, the button label, and whether the terminal ID field or the active
    // switch is shown.
    val isEdit = device != null
    // remember has no keys, so each field is seeded only on first composition; if device or
    // initialPhone changes while the dialog stays composed, the old values remain. In edit mode
    // the ID field is hidden, so the device's phone is submitted unchanged.
    var phone by remember { mutableStateOf(device?.phone ?: initialPhone) }
    var name by remember { mutableStateOf(device?.name ?: "") }
    var plate by remember { mutableStateOf(device?.plate ?: "") }
    var note by remember { mutableStateOf(device?.note ?: "") }
    // New devices default to active, and since the switch only appears in edit mode, adding always
    // submits true.
    var isActive by remember { mutableStateOf(device?.isActive ?: true) }

    // Every text value is trimmed on confirm, so " А123ВС 77 " is submitted as "А123ВС 77", and a
    // field holding only spaces arrives as an empty string.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isEdit) "Регистратор" else "Новый регистратор") },
        text = {
            Column {
                // The terminal ID can only be entered when a new device is added
                if (!isEdit) {
                    // Nothing here checks the twelve-digit rule; KeyboardType.Number only chooses
                    // the keyboard, so any text can reach onSubmit.
                    FormLabel("ID терминала (12 цифр)")
                    PanoTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "123456789012",
                        keyboardType = KeyboardType.Number
                    )
                }
                FormLabel("Название")
                PanoTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Газель Некст"
                )
                FormLabel("Госномер")
                PanoTextField(
                    value = plate,
                    onValueChange = { plate = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "А123ВС 77"
                )
                FormLabel("Заметка")
                PanoTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ""
                )
                if (isEdit) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Активен", modifier = Modifier.weight(1f), color = Pano.colors.text, fontSize = 13.sp)
                        // isActive changes only through this switch.
                        PanoSwitch(isActive, onCheckedChange = { isActive = it })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(phone.trim(), name.trim(), plate.trim(), note.trim(), isActive) }) {
                Text(if (isEdit) "Сохранить" else "Добавить", color = Pano.colors.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = Pano.colors.muted) }
        },
        containerColor = Pano.colors.card,
        titleContentColor = Pano.colors.text,
        textContentColor = Pano.colors.muted
    )
}
