package com.dralelio.smartvision.ui.billing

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
import com.dralelio.smartvision.data.api.BillingState
import com.dralelio.smartvision.data.api.Requisites
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoTextField
import kotlinx.coroutines.launch

// Payer requisites form; the editable fields are reset whenever new requisites arrive.
@Composable
private fun RequisitesCard(
    model: BillingViewModel,
    state: BillingState,
    requisites: Requisites,
) {
    val scope = rememberCoroutineScope()
    // Keyed on requisites, so these local edits are discarded and reloaded whenever a requisites
    // value unequal to the previous one arrives, including unsaved typing.
    var legalName by remember(requisites) { mutableStateOf(requisites.legalName) }
    var inn by remember(requisites) { mutableStateOf(requisites.inn) }
    var kpp by remember(requisites) { mutableStateOf(requisites.kpp) }
    var address by remember(requisites) { mutableStateOf(requisites.legalAddress) }
    var docEmail by remember(requisites) { mutableStateOf(requisites.docEmail) }
    var method by remember(requisites) { mutableStateOf(requisites.paymentMethod) }
    // Not keyed, so busy and error survive a reload of requisites.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    PanoCard(title = tr("Реквизиты плательщика")) {
        FormLabel(tr("Способ оплаты"))
        // The choices come from state.methods, while the initial value comes from the loaded
        // requisites.
        PanoSelect(
            value = method,
            options = state.methods,
            onChange = { method = it },
        )
        FormLabel(tr("Организация"))
        PanoTextField(
            value = legalName,
            onValueChange = { legalName = it },
            placeholder = tr("ООО «Ромашка»"),
            capitalize = true,
        )
        // Both columns take equal weight, so INN and KPP split the row evenly with an 8dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                FormLabel(tr("ИНН"))
                // Filtering also cleans pasted text, so "7707 083893" becomes "7707083893".
                PanoTextField(
                    value = inn,
                    // digits only, at most 12
                    onValueChange = { inn = it.filter(Char::isDigit).take(12) },
                    keyboardType = KeyboardType.Number,
                    mono = true,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                FormLabel(trp("реквизиты", "КПП"))
                PanoTextField(
                    value = kpp,
                    // digits only, at most 9
                    onValueChange = { kpp = it.filter(Char::isDigit).take(9) },
                    keyboardType = KeyboardType.Number,
                    mono = true,
                )
            }
        }
        FormLabel(tr("Юридический адрес"))
        PanoTextField(
            value = address,
            onValueChange = { address = it },
            singleLine = false,
            maxLines = 2,
        )
        FormLabel(tr("Почта для закрывающих документов"))
        // Trimming on every keystroke means a leading or trailing space can never stay in the
        // field.
        PanoTextField(
            value = docEmail,
            onValueChange = { docEmail = it.trim() },
            keyboardType = KeyboardType.Email,
            placeholder = "buh@example.ru",
        )
        // A previous error stays visible until the next save clears it.
        error?.let { Note(text = it, kind = NoteKind.Err) }
        PanoButton(
            text =  tr("Сохранить реквизиты"),
            loading = busy,
            fullWidth = true,
            onClick = {
                busy = true
                error = null
                scope.launch {
                    // Field values are captured as they stand at click time. Only onDone clears
                    // busy, and error is set only through onError.
                    submitRequisites(
                        model, legalName, inn, kpp, address, docEmail, method,
                        onError = { error = it },
                        onDone = { busy = false },
                    )
                }
            },
        )
    }
}
