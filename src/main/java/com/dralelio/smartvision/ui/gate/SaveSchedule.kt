/*
 * Saves a gate's schedule by sending the row's form fields plus the schedule serialized as a JSON
 * string. On success it shows a confirmation toast and reloads the card; an ApiError shows an
 * error toast instead.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.data.api.gateUpdate
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts
import org.json.JSONArray

suspend fun saveSchedule(
    row: GateRow, sched: JSONArray, model: GateCardViewModel, busy: MutableState<Boolean>
) {
    try {
        val api = DralelioApp.instance.api
        api.gateUpdate(
            row.id,
            postForm(row) + ("schedule" to sched.toString()),
        )
        Toasts.ok(tr("Расписание сохранено"))
        model.loadCard()
    } catch (e: ApiError) {
        Toasts.error(e.message ?: tr("Не удалось"))
    } finally {
        // This runs after both success and failure, so the caller's busy flag is always cleared.
        busy.value = false
    }
}
