/*
 * Bundles the pass form's state holders, view model, pass and close callback into an object that
 * acts as a no-argument function, so it can be cached with remember and used as a click handler.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.data.api.GatePass

import kotlinx.coroutines.CoroutineScope

internal class PassSheetSaveRef(private val scope: CoroutineScope, private val plate: MutableState<String>, private val error: MutableState<String?>, private val days: MutableState<String>, private val busy: MutableState<Boolean>, private val kind: MutableState<String>, private val dir: MutableState<String>, private val owner: MutableState<String>, private val phone: MutableState<String>, private val note: MutableState<String>, private val active: MutableState<Boolean>, private val validFrom: MutableState<String>, private val validTo: MutableState<String>, private val timeFrom: MutableState<String>, private val timeTo: MutableState<String>, private val limit: MutableState<String>, private val vm: GateCardViewModel, private val pass: GatePass?, private val onClose: () -> Unit) : () -> Unit {
    /**
     * Forwards every holder unchanged to passSheetSave, whose parameters take them in this same
     * order.
     */
    override fun invoke() { passSheetSave(scope, plate, error, days, busy, kind, dir, owner, phone, note, active, validFrom, validTo, timeFrom, timeTo, limit, vm, pass, onClose) }
}
