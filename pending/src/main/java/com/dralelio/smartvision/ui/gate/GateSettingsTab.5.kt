package com.dralelio.smartvision.ui.gate

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateCam
import com.dralelio.smartvision.data.api.gateCamUpdate
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.components.MonoText
import com.dralelio.smartvision.ui.components.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun cardEnabled(state: MutableState<Boolean>): Boolean = state.value

fun setCardEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun cardCam(state: MutableState<GateCam>): GateCam = state.value

// Saves the camera form and reloads the card; API errors are shown as a toast.
private fun camerasCardUpdate(
    scope: CoroutineScope,
    model: GateCardViewModel,
    cam: GateCam,
    map: Map<String, Any>
): Job = scope.launch {
    try {
        gateCamUpdate(DralelioApp.instance.api, cam.id, map)
        // The card reloads only after a successful update; on ApiError it keeps its current data
        // and only the toast appears.
        model.loadCard()
    } catch (e: ApiError) {
        val message = e.message
        // An error without a message falls back to the generic text.
        Toasts.error(message ?: tr("Не удалось"))
    }
}

private fun cardId(state: MutableState<Long?>): Long? = state.value

private fun cardText(state: MutableState<String>): String = state.value

private fun camerasCardCallback(scope: CoroutineScope, cam: GateCam, model: GateCardViewModel) {
    scope.launch { camerasCard6Body(cam, model) }
}

// Frame delivery statistics of a camera, joined into one line.
@Composable
private fun DiagLine(asked: Int, got: Int, percent: Double?, responseMs: Int?, plates: Int, rejected: Int) {
    // With no frames requested there is nothing to report, so a single placeholder line replaces
    // the statistics.
    if (asked == 0) {
        MonoText(tr("кадров ещё не запрашивали"))
        return
    }
    // Four slots in fixed display order; listOfNotNull drops the null ones, so a missing response
    // time or zero rejections leaves no empty " · " separator.
    val ss = arrayOfNulls<String>(4)
    val s = percent?.let { num(it, 0) }
        ?: tr("н/д")
    ss[0] = tr("дошло {v}% ({got} из {asked})", "v" to s, "got" to got, "asked" to asked)
    ss[1] = responseMs?.let {
        tr("ответ {it} мс", "it" to it)
    }
    ss[2] = tr("номеров {plates}", "plates" to plates)
    ss[3] = if (rejected > 0) {
        tr("отсеяно рамок {rejected}", "rejected" to rejected)
    } else {
        null
    }
    MonoText(listOfNotNull(*ss).joinToString(" · "))
}
