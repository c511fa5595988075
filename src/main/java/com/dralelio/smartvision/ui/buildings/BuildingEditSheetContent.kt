/*
 * Renders the body of the building add/edit bottom sheet as a Compose column and writes every edit
 * into MutableState holders that the caller owns. A point reaches the latitude and longitude
 * fields in one of three ways, each with its own source tag: a tapped geocoder suggestion ("osm"),
 * manual typing ("manual"), or the device position through requestLocation and setPoint ("gps").
 * Each path also sets or clears the precision value that drives the accuracy note. Map picking,
 * deletion and address typing are only signalled here by setting pickingState, confirmDeleteState
 * and typingState.
 */
package com.dralelio.smartvision.ui.buildings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Building
import com.dralelio.smartvision.data.api.GeoItem
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.objects.hasLocation
import com.dralelio.smartvision.ui.objects.myLocation
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.CoroutineScope

/**
 * Тело bottom-sheet'а добавления/правки здания — колонка полей от названия до
 * флага показа на карте (+кнопка удаления при правке).
 *
 * Состояние поднято целиком вызывающей стороной — мы только читаем/пишем через
 * переданные MutableState-ссылки.
 */
@Composable
internal fun ColumnScope.BuildingEditSheetContent(
    // Геокодер включён на сервере? Иначе подсказок адресов нет и точку ставят руками.
    geocoderOn: Boolean, building: Building?,
    nameState: MutableState<String>, addressState: MutableState<String>,
    typingState: MutableState<Boolean>,
    suggestionsState: MutableState<List<GeoItem>>,
    colors: PanoColors,
    latState: MutableState<String>,
    lonState: MutableState<String>,
    sourceState: MutableState<String>,
    precisionState: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    app: DralelioApp,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pickingState: MutableState<Boolean>,
    descState: MutableState<String>,
    activeState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    confirmDeleteState: MutableState<Boolean>,
) {
    FormLabel(tr("Название"))
    PanoTextField(
        nameState.value, { nameState.value = it },
        placeholder = tr("Склад, площадка, вышка"),
    )

    FormLabel(tr("Адрес"))
    // Each keystroke also raises typingState, so the caller can tell live typing apart from an
    // address filled in by a tapped suggestion.
    PanoTextField(
        addressState.value,
        { addressState.value = it; typingState.value = true },
        placeholder = if (geocoderOn) tr("Начните вводить адрес") else tr("Адрес"),
    )
    // Suggestions are drawn as plain clickable rows. An empty list draws nothing, which is also
    // how a tap hides the list.
    for (s in suggestionsState.value) {
        // The precision title is appended in parentheses only when precisionTitle returns a value;
        // otherwise the label is shown alone.
        val prec = precisionTitle(s.precision)?.let { "  ($it)" } ?: ""
        Text(s.label + prec, color = colors.text, style = PanoType.small,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp)).background(colors.card2)
                .clickable {
                    // Выбрали предложение — ставим адрес, координаты и точность.
                    latState.value = fmt(s.lat)
                    lonState.value = fmt(s.lon)
                    addressState.value = s.label
                    sourceState.value = "osm"
                    // Only the four known precision codes are kept. Any other value from the
                    // geocoder is stored as an empty string, so the accuracy note depends only on
                    // what precisionTitle makes of these codes or of "".
                    precisionState.value = s.precision.takeIf { it in setOf("house", "street", "city", "unknown") } ?: ""
                    // Clearing the suggestions and resetting typingState after writing the address
                    // keeps that programmatic address change from counting as user typing.
                    suggestionsState.value = emptyList(); typingState.value = false
                }
                .padding(10.dp))
    }
    if (!geocoderOn) {
        Note(tr("Подсказки адресов выключены на сервере: точку ставят на карте, адрес вписывают руками."))
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        PanoTextField(
            latState.value, {
                // Editing a coordinate by hand discards the origin of the previous point: the
                // source becomes "manual" and the precision is cleared, so a stale accuracy note
                // from a suggestion disappears.
                latState.value = it
                sourceState.value = "manual"; precisionState.value = ""
            }, placeholder = tr("Широта"),
            keyboardType = KeyboardType.Decimal, mono = true,
            modifier = Modifier.weight(1f),
        )
        PanoTextField(
            lonState.value, {
                lonState.value = it
                sourceState.value = "manual"; precisionState.value = ""
            }, placeholder = tr("Долгота"),
            keyboardType = KeyboardType.Decimal, mono = true,
            modifier = Modifier.weight(1f),
        )
    }

    // The note appears only when precisionTitle gives a title for the current code. Example: after
    // a suggestion with precision "street", the note is a Warn with the hint to refine the point
    // on the map; with "house" it is Ok and has no hint.
    precisionTitle(precisionState.value)?.let { prec ->
        Note(
            tr("Точность точки: {it}.", "it" to prec) +
                (if (precisionState.value != "house") tr(" Уточните её на карте.") else ""),
            kind = if (precisionState.value == "house") NoteKind.Ok else NoteKind.Warn,
        )
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        PanoButton(
            tr("Указать на карте"), {
                // This only sets the picking flag. No coordinates are written here.
                pickingState.value = true
            }, icon = PanoIcons.map,
            modifier = Modifier.weight(1f),
        )
        PanoButton(
            tr("Моё местоположение"), {
                // All coordinate, source, precision and address holders are passed through, so the
                // fetched position lands in the same state the fields above display.
                requestLocation(context, locationPermission, geocoderOn, scope, latState, lonState, sourceState, precisionState, addressState, app)
            }, icon = PanoIcons.target,
            modifier = Modifier.weight(1f),
        )
    }
    Note(tr("За городом адреса размечены хуже, чем в крупных городах: там точку на карте ставят руками, это основной способ, а не запасной."))

    FormLabel(tr("Описание"))
    PanoTextField(
        descState.value, { descState.value = it },
        placeholder = tr("Для своих"), singleLine = false, minLines = 2,
    )

    ToggleRow(
        tr("Показывать на карте мониторинга"),
        activeState.value, { activeState.value = it },
    )

    // A non-null error is shown as an Err note; setting it back to null removes the note.
    errorState.value?.let { Note(it, kind = NoteKind.Err) }

    // The delete button exists only when editing an existing building. Tapping it merely raises
    // the confirmation flag.
    if (building != null) {
        PanoButton(
            tr("Удалить здание"), { confirmDeleteState.value = true },
            variant = BtnVariant.Danger, small = true,
        )
    }
}

/** Определяем текущую точку и пишем её в стейт. Если разрешения
 *  нет — спрашиваем его. */
private fun requestLocation(
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    geocoderOn: Boolean,
    scope: CoroutineScope,
    lat: MutableState<String>,
    lon: MutableState<String>,
    source: MutableState<String>,
    precision: MutableState<String>,
    address: MutableState<String>,
    app: DralelioApp,
) {
    // Without location permission, this call asks for both fine and coarse location and returns
    // without fetching a position. A point is written only on a call made while permission is
    // already held.
    if (!hasLocation(context)) {
        launcher.launch(arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
        ))
        return
    }
    // The position arrives through myLocation's callback and is tagged "gps" before being written.
    myLocation(context) { slat, slon ->
        setPoint(geocoderOn, scope, lat, lon, source, precision, address, app, slat, slon, "gps")
    }
}

/** Текущая точка → стейт координат, источника и точности. */
private fun setPoint(
    geocoderOn: Boolean, scope: CoroutineScope,
    lat: MutableState<String>, lon: MutableState<String>,
    source: MutableState<String>, precision: MutableState<String>,
    address: MutableState<String>,
    app: DralelioApp,
    slat: Double, slon: Double, sourceTag: String,
) {
    // Coordinates are stored as strings formatted by fmt, the same formatting used for geocoder
    // suggestions. The precision is cleared because a device fix carries no geocoder precision
    // code.
    lat.value = fmt(slat); lon.value = fmt(slon)
    source.value = sourceTag; precision.value = ""
}
