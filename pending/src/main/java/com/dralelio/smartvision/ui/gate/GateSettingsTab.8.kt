package com.dralelio.smartvision.ui.gate

import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.GateRelay
import com.dralelio.smartvision.data.api.flag
import com.dralelio.smartvision.data.api.gateRelaySave
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun relayName(st: MutableState<String>) = st.value
private fun relayKind(st: MutableState<String>) = st.value
private fun relayHost(st: MutableState<String>) = st.value
private fun relayPort(st: MutableState<String>) = st.value
private fun relayChannel(st: MutableState<String>) = st.value
private fun relayUnit(st: MutableState<String>) = st.value
private fun relayUrl(st: MutableState<String>) = st.value
private fun relayCloseUrl(st: MutableState<String>) = st.value
private fun relayMethod(st: MutableState<String>) = st.value
private fun relayPassword(st: MutableState<String>) = st.value
private fun relayIsActive(st: MutableState<Boolean>) = st.value
private fun writeFlag(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun relayPulse(st: MutableState<String>) = st.value
private fun relayPasswordClear(st: MutableState<Boolean>) = st.value
private fun writeFlagB(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readFlag(st: MutableState<Boolean>) = st.value
private fun setBusy(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readError(st: MutableState<String?>) = st.value

// Posts the relay form, then reloads the card and closes the sheet.
private fun relaySheetSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>, err: MutableState<String?>,
    name: MutableState<String>, kind: MutableState<String>,
    host: MutableState<String>, port: MutableState<String>,
    channel: MutableState<String>, unit: MutableState<String>,
    url: MutableState<String>, closeUrl: MutableState<String>,
    method: MutableState<String>, pulse: MutableState<String>,
    active: MutableState<Boolean>,
    password: MutableState<String>, passwordClear: MutableState<Boolean>,
    card: GateCard, editing: GateRelay?, model: GateCardViewModel,
    onSaved: () -> Unit,
) {
    // Busy is raised and the old error cleared before the request; the finally block lowers busy
    // on both outcomes.
    setBusy(busy, true); setError(err, null)
    val f = mutableMapOf<String, Any?>(
        "name" to relayName(name).trim(),
        "kind" to relayKind(kind),
        "host" to relayHost(host).trim(),
        "port" to relayPort(port).trim(),
        "channel" to relayChannel(channel).trim(),
        "unit" to relayUnit(unit).trim(),
        "url" to relayUrl(url).trim(),
        "close_url" to relayCloseUrl(closeUrl).trim(),
        "method" to relayMethod(method),
        "pulse_sec" to relayPulse(pulse).replace(',', '.').trim(),
        "is_active" to flag(relayIsActive(active)),
    )
    // The password is sent only when typed, so a blank field leaves the stored password unchanged;
    // removing it takes password_clear instead.
    if (relayPassword(password).isNotEmpty()) f["password"] = relayPassword(password)
    // This flag is independent of the password field, so both keys can go out in one request.
    if (relayPasswordClear(passwordClear)) f["password_clear"] = "1"

    scope.launch {
        try {
            // A null editing id means a new relay; the same call and form serve both add and edit.
            gateRelaySave(DralelioApp.instance.api, card.row.id, editing?.id, f)
            Toasts.ok(if (editing == null) tr("Реле добавлено") else tr("Сохранено"))
            // Runs only on success; on an ApiError the sheet stays open with the message shown.
            model.loadCard(); onSaved()
        } catch (e: ApiError) { setError(err, e.message) }
        finally { setBusy(busy, false) }
    }
}
