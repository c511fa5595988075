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
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.ToggleRow
import kotlinx.coroutines.launch

// Settings card of one gate post: editable form state is reset whenever the row id changes.
@Composable
private fun PostSettings(model: GateCardViewModel, row: GateRow) {
    var name by remember(row.id) { mutableStateOf(row.name) }
    var address by remember(row.id) { mutableStateOf(row.address) }
    var freeExit by remember(row.id) { mutableStateOf(row.freeExit) }
    var fuzzy by remember(row.id) { mutableStateOf(row.fuzzy) }
    var notifyBlack by remember(row.id) { mutableStateOf(row.notifyBlack) }
    var notifyUnknown by remember(row.id) { mutableStateOf(row.notifyUnknown) }
    var active by remember(row.id) { mutableStateOf(row.isActive) }
    // Kept as text so the field can be empty while editing.
    var cooldown by remember(row.id) { mutableStateOf(row.cooldown.toString()) }
    var conf by remember(row.id) { mutableStateOf(num(row.minConfidence, 2)) }
    // busy and err are not keyed to row.id, so they carry over when the card switches to another
    // row.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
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
            label = tr("Свободный выезд"), checked = freeExit, onChange = { freeExit = it },
            hint = tr("на выезд открывать любой номер"),
        )
        ToggleRow(
            label = tr("Нечёткое сравнение"), checked = fuzzy, onChange = { fuzzy = it },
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

        if (err != null) Note(err!!, NoteKind.Err)
        PanoButton(
            tr("Сохранить"),
            variant = BtnVariant.Primary,
            busy = busy,
            enabled = true,
            onClick = {
                val confV = conf.replace(',', '.').toDoubleOrNull()
                when {
                    // Name is checked before the threshold, so only the first failing rule is
                    // reported.
                    name.isBlank() -> err = tr("Укажите название КПП")
                    // Both ends are allowed, so 0 and 1 pass while 1.5 or text fails.
                    confV == null || confV !in 0.0..1.0 -> err = tr("Порог уверенности: число от 0 до 1")
                    else -> {
                        // busy is raised before the coroutine starts and lowered once updateRow
                        // returns, so the button shows progress for the whole save.
                        busy = true; err = null
                        scope.launch {
                            // updateRow's result replaces err, so a null result clears any earlier
                            // message and a non-null one is shown under the form.
                            err = model.updateRow(row.id, GateRowUpdate(
                                name = name, fuzzy = fuzzy, freeExit = freeExit,
                                notifyBlack = notifyBlack, notifyUnknown = notifyUnknown,
                                active = active, cooldown = cooldown.toIntOrNull() ?: row.cooldown,
                                address = address, minConfidence = confV
                            ))
                            busy = false
                        }
                    }
                }
            },
        )
    }

}
