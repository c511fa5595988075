/*
 * Renders the primary action button of a pass sheet, with one label when no pass is given and
 * another when editing an existing pass. The form's state holders go into a cached
 * PassSheetSaveRef, which hands them to passSheetSave on click, while busy drives the button's
 * loading indicator.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dralelio.smartvision.data.api.GatePass
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton

import kotlinx.coroutines.CoroutineScope

internal class PassSheetButton(private val pass: GatePass?, private val scope: CoroutineScope, private val vm: GateCardViewModel, private val onClose: () -> Unit, private val plate: MutableState<String>, private val error: MutableState<String?>, private val days: MutableState<String>, private val busy: MutableState<Boolean>, private val kind: MutableState<String>, private val dir: MutableState<String>, private val owner: MutableState<String>, private val phone: MutableState<String>, private val note: MutableState<String>, private val active: MutableState<Boolean>, private val validFrom: MutableState<String>, private val validTo: MutableState<String>, private val timeFrom: MutableState<String>, private val timeTo: MutableState<String>, private val limit: MutableState<String>) {
    @Composable
    operator fun RowScope.invoke() {
        val s = if (pass == null) tr("Добавить") else tr("Сохранить")
        // Only scope, vm, pass and onClose are keys, so the cached callback keeps the state
        // holders from the first composition even if other instances are passed in later.
        val onSave = remember(scope, vm, pass, onClose) { PassSheetSaveRef(scope, plate, error, days, busy, kind, dir, owner, phone, note, active, validFrom, validTo, timeFrom, timeTo, limit, vm, pass, onClose) }
        PanoButton(s, onSave, variant = BtnVariant.Primary, enabled = true, loading = busy.value)
    }
}
