package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.data.api.GateWindow
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import kotlinx.coroutines.launch
import org.json.JSONArray

// Schedule editor of a gate: per-window day toggles and time range, add and save actions.
@Composable
private fun ScheduleCard(model: GateCardViewModel, row: GateRow) {
    val scope = rememberCoroutineScope()
    // The editable copy is rebuilt whenever the row id or its schedule changes, which drops any
    // unsaved edits.
    val wins = remember(row.id, row.schedule) { mutableStateListOf<GateWindow>().apply { addAll(row.schedule) } }
    var busy by remember { mutableStateOf(false) }
    PanoCard(title = tr("Расписание автомата")) {
        if (wins.isEmpty()) {
            Note(tr("Окон нет: автомат работает круглосуточно."))
        }
        wins.forEachIndexed { i, w ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Переключатели дней недели.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    WEEK_SHORT.forEachIndexed { di, lbl ->
                        val d = w.days.takeIf { it.length == 7 } ?: "1111111"
                        val on = d[di] == '1'
                        DayToggle(lbl, on, Modifier.weight(1f)) {
                            // Each edit replaces the list element with a copy so the state list
                            // records the change.
                            wins[i] = w.copy(days = d.substring(0, di) + (if (on) '0' else '1') + d.substring(di + 1))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TimeField(w.from, tr("с"), { wins[i] = w.copy(from = it) }, Modifier.weight(1f))
                    TimeField(w.to, tr("по"), { wins[i] = w.copy(to = it) }, Modifier.weight(1f))
                    PanoIconButton(PanoIcons.trash, tr("Убрать окно"), { wins.removeAt(i) }, color = Pano.colors.red)
                }
            }
        }
        Note(tr("Окно через полночь законно: 22:00…06:00 это ночная смена. Не больше 10 окон."))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PanoButton(tr("Окно"), {
                // The same 10-window cap is checked again here, matching the enabled flag.
                if (wins.size < 10) wins.add(GateWindow("1111100", "08:00", "20:00"))
            }, primary = true, icon = PanoIcons.plus, enabled = wins.size < 10)
            PanoButton(tr("Сохранить расписание"), {
                // The request carries the windows as they were at click time.
                val arr = JSONArray(); wins.forEach { arr.put(it.toJson()) }
                busy = true
                scope.launch {
                    runCatching { model.api.gateSchedule(row.id, arr) }
                        .onSuccess { model.onMutationDone(it) }
                        .onFailure { model.showToast(it) }
                    // The busy flag is cleared after both success and failure.
                    busy = false
                }
            }, variant = BtnVariant.Tinted, primary = true, busy = busy)
        }
    }
}
