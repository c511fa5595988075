/*
 * Renders the Save button for the relay editing sheet. Every form field arrives as a Compose state
 * holder. Each one goes unchanged to relaySheetSave, along with the card, the optional relay, the
 * view model, the coroutine scope and the close callback. relaySheetSave does the actual saving.
 * This button reads busy only to drive its loading indicator, and it passes error through without
 * touching it.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.GateRelay
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton

/** Footer sheet'а: Сохранить, в состоянии загрузки пока busy. */
@Composable
internal fun RowScope.RelaySheetButton(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    name: androidx.compose.runtime.MutableState<String>,
    kind: androidx.compose.runtime.MutableState<String>,
    host: androidx.compose.runtime.MutableState<String>,
    port: androidx.compose.runtime.MutableState<String>,
    channel: androidx.compose.runtime.MutableState<String>,
    unit: androidx.compose.runtime.MutableState<String>,
    url: androidx.compose.runtime.MutableState<String>,
    closeUrl: androidx.compose.runtime.MutableState<String>,
    method: androidx.compose.runtime.MutableState<String>,
    pulse: androidx.compose.runtime.MutableState<String>,
    active: androidx.compose.runtime.MutableState<Boolean>,
    password: androidx.compose.runtime.MutableState<String>,
    clearPassword: androidx.compose.runtime.MutableState<Boolean>,
    card: GateCard,
    relay: GateRelay?,
    vm: GateCardViewModel,
    onClose: () -> Unit,
) {
    // enabled is fixed at true, so loading is the only input that depends on busy. Reading
    // busy.value during composition makes the button recompose whenever busy changes.
    PanoButton(
        text = tr("Сохранить"),
        onClick = {
            relaySheetSave(
                coroutineScope, busy, error, name, kind, host, port, channel, unit,
                url, closeUrl, method, pulse, active, password, clearPassword,
                card, relay, vm, onClose,
            )
        },
        variant = BtnVariant.Primary,
        enabled = true,
        loading = busy.value,
    )
}
