/*
 * Renders the pass editing form inside a caller's column, reading and writing every field through
 * MutableState holders passed in from outside, so those values survive recomposition and can be
 * read back when saving. Each input writes its holder on change. Some inputs reshape the value
 * first: the plate is upper-cased, the limit keeps only digits, and the weekday mask flips one
 * character. Extra notes appear only under conditions: a blacklist warning, a usage count for an
 * existing limited pass, and the error text. Delete only raises the confirmDelete flag, leaving
 * the actual removal to whatever reads it.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.data.api.GatePass
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.ToggleRow

/** Содержимое листа редактирования пропуска: поля формы поверх состояний, поднятых в PassSheet. */
internal class PassSheetColumnContent(
    private val pass: GatePass?,
    private val plate: MutableState<String>,
    private val kind: MutableState<String>,
    private val dir: MutableState<String>,
    private val owner: MutableState<String>,
    private val phone: MutableState<String>,
    private val days: MutableState<String>,
    private val timeFrom: MutableState<String>,
    private val timeTo: MutableState<String>,
    private val validFrom: MutableState<String>,
    private val validTo: MutableState<String>,
    private val limit: MutableState<String>,
    private val note: MutableState<String>,
    private val active: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Invoke() {
        FormLabel(tr("Госномер"))
        // Upper-casing on every change keeps the stored plate upper-case whatever is typed, e.g.
        // typing "а123" stores "А123".
        PanoTextField(plate.value, remember { { v: String -> plate.value = v.uppercase() } }, placeholder = "А123ВС77",
            mono = true)

        FormLabel(tr("Список"))
        PanoSegmented(PASS_KINDS, kind.value, remember { { v: String -> kind.value = v } })
        // The warning appears only while the selected kind value is exactly "black"; any other
        // kind shows nothing here.
        if (kind.value == "black") {
            Note(tr("Чёрный список бьёт белый: номер из него не откроет ворота, даже если у него есть пропуск."),
                    kind = NoteKind.Warn)
        }

        FormLabel(trp("проезд", "Направление"))
        PanoSegmented(PASS_DIRS, dir.value, remember { { v: String -> dir.value = v } })

        FormLabel(tr("Владелец"))
        PanoTextField(owner.value, remember { { v: String -> owner.value = v } },
                placeholder = tr("Кому выдан"), capitalize = true)

        FormLabel(tr("Телефон"))
        PanoTextField(phone.value, remember { { v: String -> phone.value = v } },
                placeholder = "+7", keyboardType = KeyboardType.Phone, mono = true)

        Note(tr("Пропуск действует только на этом посту: у каждого КПП свой список."))

        // days — маска из семи символов '0'/'1', по одному на день недели.
        FormLabel(tr("Дни недели"))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            WEEK_SHORT.forEachIndexed { i, d ->
                val on = days.value[i] == '1'
                DayToggle(d, on, Modifier.weight(1f)) {
                    val s = days.value
                    // Rebuilds the mask with only position i inverted and the length unchanged,
                    // e.g. "1111100" with i = 5 (off) becomes "1111110".
                    days.value = s.substring(0, i) + (if (on) '0' else '1') + s.substring(i + 1)
                }
            }
        }

        FormLabel(tr("Время действия"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TimeField(timeFrom.value, tr("с 00:00"), remember { { v: String -> timeFrom.value = v } }, Modifier.weight(1f))
            TimeField(timeTo.value, tr("по 24:00"), remember { { v: String -> timeTo.value = v } }, Modifier.weight(1f))
        }
        Note(tr("Окно через полночь законно: 22:00…06:00 это ночная смена."))

        FormLabel(tr("Срок действия"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DateField(validFrom.value, tr("с сегодня"), remember { { v: String -> validFrom.value = v } }, Modifier.weight(1f))
            DateField(validTo.value, tr("бессрочно"), remember { { v: String -> validTo.value = v } }, Modifier.weight(1f))
        }

        FormLabel(tr("Лимит проездов"))
        // Non-digits are dropped as they arrive, e.g. pasting "1 0x" stores "10", so the field
        // only ever holds a digit string or an empty one.
        PanoTextField(limit.value, remember { { v: String -> limit.value = v.filter { it.isDigit() } } },
                placeholder = tr("без лимита"), keyboardType = KeyboardType.Number, mono = true)
        // Shown only when editing an existing pass whose limitPasses is positive; a new pass
        // (null) or a limit of 0 shows no usage line.
        pass?.takeIf { it.limitPasses > 0 }?.let { p ->
            Note(tr("Использовано {usedPasses} из {limitPasses}.",
                    "usedPasses" to p.usedPasses, "limitPasses" to p.limitPasses))
        }

        FormLabel(tr("Заметка"))
        PanoTextField(note.value, remember { { v: String -> note.value = v } },
                placeholder = tr("Для охраны"), singleLine = false, minLines = 2, capitalize = true)

        ToggleRow(title = tr("Пропуск действует"), checked = active.value, onChange = remember { { v: Boolean -> active.value = v } })

        // The error note appears only while error holds a non-null message.
        error.value?.let { Note(it, NoteKind.Err) }

        // Only an existing pass can be deleted; the button merely sets confirmDelete to true.
        if (pass != null) {
            PanoButton(tr("Удалить пропуск"), { confirmDelete.value = true }, variant = BtnVariant.Danger, fullWidth = true)
        }
    }
}
