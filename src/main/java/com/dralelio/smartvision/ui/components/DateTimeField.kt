package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Local-time display in dd.MM.yyyy HH:mm. */
fun fmtLocal(ms: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(ms))

/** Formats [ms] as a naive UTC timestamp in yyyy-MM-dd HH:mm. */
fun fmtUtcNaive(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
        // The UTC zone makes the output independent of the device zone. Locale.US keeps the digits
        // ASCII.
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(ms))

/** Click-to-open date+time field: tapping the label shows a Material3
 *  [DatePickerDialog] then a [TimePicker] (wrapped in an AlertDialog card),
 *  producing local-time epoch millis via [onChange]. */
@Composable
fun DateTimeField(
    value: Long?,
    onChange: (Long) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = tr("выбрать"),
) {
    val colors = Pano.colors
    // 0 = closed, 1 = date picker open, 2 = time picker open
    var step by remember { mutableStateOf(0) }
    // This carries the chosen day from the date step to the time step. It persists across
    // recompositions.
    var pickedDayUtc by remember { mutableStateOf<Long?>(null) }

    // With no value, both pickers start from the current time.
    val now = value ?: System.currentTimeMillis()
    // Local calendar of the current value, used to seed both pickers.
    val cal = Calendar.getInstance().apply { timeInMillis = now }
    val label = if (value == null) placeholder else fmtLocal(value)
    val labelStyle = PanoType.mono12.copy(fontSize = PanoType.body.fontSize)
    val labelColor = if (value == null) colors.muted else colors.text

    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.card2)
            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
            .clickable(role = Role.Button) { step = 1 }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) { Text(label, style = labelStyle, color = labelColor) }

    if (step == 1) {
        // Seed the DatePicker with a UTC-midnight millis of the local
        // calendar day; the widget treats selectedDateMillis as a UTC day.
        val dateCalUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // Without clear() the current time of day and millis would leak in, and the seed would
            // not be a UTC midnight.
            clear()
            set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        }
        // Seeding from the local fields keeps the picker on the local day. In UTC+3, local 01:00
        // is 22:00 UTC on the previous day, so passing the raw value would show the wrong day.
        val initialUtcMillis = dateCalUtc.timeInMillis
        // The remembered state is dropped when step leaves 1, so reopening the field seeds the
        // picker again from the current value.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = initialUtcMillis)
        DatePickerDialog(
            onDismissRequest = { step = 0 },
            confirmButton = {
                PanoButton(tr("Дальше"), onClick = {
                    pickedDayUtc = dateState.selectedDateMillis ?: initialUtcMillis
                    step = 2
                }, variant = BtnVariant.Primary, small = true)
            },
            dismissButton = { PanoButton(tr("Отмена"), variant = BtnVariant.Ghost, small = true, onClick = { step = 0 }) },
        ) { DatePicker(state = dateState) }
    }

    if (step == 2) {
        // Seed the TimePicker with the local-calendar hour/minute of the
        // initial value — the field shows local time, so the dialog must too.
        val timeState = rememberTimePickerState(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24Hour = true)
        AlertDialog(
            onDismissRequest = { step = 0 },
            confirmButton = {
                PanoButton(trp("кнопка", "Готово"), onClick = {
                    // The DatePicker gave us a UTC-midnight millis representing
                    // the user-selected calendar day. Re-anchor that day, plus
                    // the TimePicker's local hour/minute, into a LOCAL-timezone
                    // epoch so the field label matches what the user picked.
                    val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                        // pickedDayUtc is set by the date dialog's confirm before step becomes 2,
                        // so the fallback to now applies only if it is still null.
                        timeInMillis = pickedDayUtc ?: now
                    }
                    val localCal = Calendar.getInstance().apply {
                        // clear() zeroes seconds and millis, so the result lands exactly on the
                        // picked minute instead of carrying the current second.
                        clear()
                        set(
                            utcCal.get(Calendar.YEAR),
                            utcCal.get(Calendar.MONTH),
                            utcCal.get(Calendar.DAY_OF_MONTH),
                            timeState.hour, timeState.minute,
                        )
                    }
                    onChange(localCal.timeInMillis)
                    step = 0
                }, variant = BtnVariant.Primary, small = true)
            },
            dismissButton = { PanoButton(tr("Отмена"), variant = BtnVariant.Ghost, small = true, onClick = { step = 0 }) },
            title = { Text(tr("Время"), style = PanoType.sheetTitle, color = colors.text) },
            text = { TimePicker(state = timeState) },
            containerColor = colors.pop,
        )
    }
}
