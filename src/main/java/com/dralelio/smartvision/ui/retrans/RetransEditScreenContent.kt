/*
 * Renders the retranslator edit form as a ColumnScope extension that reads and writes four
 * caller-owned string states, so every keystroke or segment tap updates the caller's state
 * directly. The current protocol value also chooses which hint note from the dictionaries is
 * shown.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.data.api.RetransDicts
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoTextField

/**
 * Тело формы редактирования ретранслятора: имя, протокол, адрес/порт (с подсказками по протоколу
 * из [RetransDicts]).
 *
 * Поля берутся как внешние [MutableState].
 */
internal class RetransEditScreenContent(
    private val dicts: RetransDicts,
    private val nameState: MutableState<String>,
    private val protocolState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
) {

    /**
     * Because this is an operator extension on ColumnScope, it can only be called from inside a
     * Column, with this instance in scope as a receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        FormLabel(tr("Название"))
        PanoTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            placeholder = tr("Ространснадзор, НИС региона"),
            autoFocus = true,
        )

        FormLabel(tr("Протокол"))
        // Tapping a segment writes protocolState, which recomposes this body and swaps the hint
        // below.
        PanoSegmented(dicts.protocols, protocolState.value, { protocolState.value = it })
        // A protocol with no entry in hints renders no note at all.
        dicts.hints[protocolState.value]?.let { Note(it, NoteKind.Plain) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights 2 and 1 give the host column two thirds of the width left after the 8dp gap.
            Column(Modifier.weight(2f)) {
                FormLabel(tr("Адрес приёмника"))
                PanoTextField(
                    value = hostState.value,
                    onValueChange = { hostState.value = it },
                    placeholder = "egts.example.ru",
                    keyboardType = KeyboardType.Uri,
                    mono = true,
                )
            }
            Column(Modifier.weight(1f)) {
                FormLabel(tr("Порт"))
                PanoTextField(
                    value = portState.value,
                    // digits-only, max 5 chars
                    onValueChange = { portState.value = it.filter { ch -> ch.isDigit() }.take(5) },
                    placeholder = "20629",
                    keyboardType = KeyboardType.Number,
                    mono = true,
                )
            }
        }
    }
}
