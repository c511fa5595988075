/*
 * A Compose sheet that creates or edits a building, seeding its form state from the given Building
 * or, when it is null, from empty strings, source "manual" and active true. Typing an address runs
 * a debounced geocoder search. Picking a suggestion, tapping the map or getting a GPS fix all fill
 * the coordinates through setPoint. save checks the fields, sends them with buildingSave and
 * passes the resulting id to onSave. Deleting goes through a confirmation dialog and calls
 * buildingDelete; all state lives in remembered Compose state inside this one composable.
 */
package com.dralelio.smartvision.ui.buildings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.Building
import com.dralelio.smartvision.data.api.GeoItem
import com.dralelio.smartvision.data.api.buildingDelete
import com.dralelio.smartvision.data.api.buildingSave
import com.dralelio.smartvision.data.api.geoReverse
import com.dralelio.smartvision.data.api.geoSuggest
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.objects.PointPicker
import com.dralelio.smartvision.ui.objects.myLocation
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

/**
 * Locale.US forces a dot as the decimal separator whatever the device locale, so 55.7558 becomes
 * "55.755800".
 */
internal fun fmt(v: Double) = String.format(Locale.US, "%.6f", v)

/** Создание/редактирование здания, с выбором точки: адрес (геокодер), на карте, GPS. */
@Composable
fun BuildingEditSheet(
    building: Building?,
    onDismiss: () -> Unit,
    onSave: (Long) -> Unit,
    onDeleted: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as DralelioApp
    val scope = rememberCoroutineScope()
    val pano = Pano.colors

    var name by remember { mutableStateOf(building?.name ?: "") }
    var description by remember { mutableStateOf(building?.description ?: "") }
    var address by remember { mutableStateOf(building?.address ?: "") }
    // Coordinates are kept as strings, so an empty string means no point yet; a building with lat
    // 57.6 shows "57.600000".
    var lat by remember { mutableStateOf(building?.lat?.let { fmt(it) } ?: "") }
    var lon by remember { mutableStateOf(building?.lon?.let { fmt(it) } ?: "") }
    // A missing or blank source falls back to "manual", which sourceLabel shows with its fallback
    // label.
    var source by remember { mutableStateOf(building?.source?.ifBlank { "manual" } ?: "manual") }
    var precision by remember { mutableStateOf(building?.precision ?: "") }
    var active by remember { mutableStateOf(building?.isActive ?: true) }

    var suggestions by remember { mutableStateOf<List<GeoItem>>(emptyList()) }
    // typing gates the suggestions: a keystroke in the address field sets it true and picking a
    // suggestion sets it false, so a prefilled or programmatically set address never starts a
    // lookup.
    var typing by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var showMap by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showDelete by remember { mutableStateOf(false) }

    // Если геокодер выключен, поиск адресов не выполняется.
    val geocoderOn = app.boot?.geocoderOn ?: true

    // подсказки адреса (с дебаунсом), только пока пользователь печатает
    LaunchedEffect(address, typing) {
        val q = address.trim()
        // The effect is keyed on address and typing, so each keystroke cancels the previous run
        // along with its delay. Only text left unchanged for 350 ms reaches geoSuggest. A trimmed
        // query shorter than three characters, such as "Ар", just clears the list.
        if (!typing || !geocoderOn || q.length < 3) { suggestions = emptyList(); return@LaunchedEffect }
        delay(350)
        // Any failure of geoSuggest gives an empty list rather than an error, and at most six
        // results are kept. The current coordinates are passed along when they parse, otherwise as
        // null.
        suggestions = runCatching {
            app.api.geoSuggest(q, lat.toDoubleOrNull(), lon.toDoubleOrNull())
        }.getOrDefault(emptyList()).take(6)
    }

    // setPoint overwrites both coordinates, records the source and clears precision. A reverse
    // geocode runs only while the address is still blank, so a typed or chosen address is never
    // replaced. A failed or null result leaves the address as it was.
    fun setPoint(la: Double, lo: Double, src: String) {
        lat = fmt(la); lon = fmt(lo); source = src; precision = ""
        if (geocoderOn && address.isBlank()) {
            scope.launch {
                runCatching { app.api.geoReverse(la, lo) }
                    .onSuccess { if (it != null) address = it.label }
            }
        }
    }

    // Fine and coarse location are requested together, and granting either one is enough to ask
    // myLocation for a fix, which is stored with source "gps".
    val gps = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.any { it }) {
            myLocation(ctx) { la, lo -> setPoint(la, lo, "gps") }
        } else {
            Toasts.error(tr("Нет разрешения на местоположение. Его можно дать в настройках телефона."))
        }
    }

    // The checks run in order: name, then parsable coordinates, then range. Commas become dots, so
    // "55,75" parses as 55.75. Latitude 91 fails the range check, and the exact point 0,0 is
    // rejected as well.
    fun save() {
        if (name.isBlank()) { error = tr("Укажите название здания"); return }
        val la = lat.replace(',', '.').toDoubleOrNull()
        val lo = lon.replace(',', '.').toDoubleOrNull()
        if (la == null || lo == null) {
            error = tr("Укажите точку: адрес, карта или «Моё местоположение»")
            return
        }
        if (la !in -90.0..90.0 || lo !in -180.0..180.0 || (la == 0.0 && lo == 0.0)) {
            error = tr("Координаты вне допустимых значений")
            return
        }
        // While busy is true the save button stays disabled; the finally block resets it after
        // both success and failure.
        busy = true; error = null
        // Coordinates pass through fmt again, so the form always sends six decimals with a dot,
        // even if the field held "55,75".
        val form = mapOf(
            "name" to name.trim(), "description" to description.trim(),
            "address" to address.trim(),
            "lat" to fmt(la), "lon" to fmt(lo), "source" to source, "precision" to precision,
            "is_active" to active,
        )
        scope.launch {
            try {
                // A null building id means a new building is created; otherwise the existing one
                // is updated.
                val saved = app.api.buildingSave(building?.id, form)
                Toasts.ok(if (building == null) tr("Здание добавлено") else tr("Сохранено"))
                // The id comes from the returned building, then from the edited one, and is 0 only
                // when a new building's save returned null.
                onSave((saved ?: building)?.id ?: 0)
            } catch (e: ApiError) { error = e.message }
            finally { busy = false }
        }
    }

    // The footer button is enabled only while no save is running and the name is not blank. While
    // a save runs, its label shows an ellipsis.
    PanoSheet(
        title = if (building == null) tr("Новое здание") else tr("Здание «{name}»", "name" to building.name),
        onDismiss = onDismiss,
        true,
        footer = {
            PanoButton(if (busy) "…" else tr("СОХРАНИТЬ"), onClick = ::save, enabled = !busy && name.isNotBlank())
        },
    ) {
        FormLabel(tr("НАЗВАНИЕ"))
        // Editing the name clears any earlier validation or server error.
        PanoTextField(name, { name = it; error = null }, placeholder = tr("напр. Арсенал Ярославль"))

        Column(Modifier.padding(top = 12.dp)) {
            FormLabel(tr("АДРЕС"))
            PanoTextField(address,
                {
                    address = it; error = null
                    typing = true // подсказки — только пока реально печатают
                },
            )
            Note(if (geocoderOn)
                    tr("Начните ввод, выберите из списка — координаты заполнятся сами (ФИАС)")
                else geocoderHintOff())
            if (geocoderOn && suggestions.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth()
                        .border(1.dp, pano.border)
                        .background(pano.card2),
                ) {
                    suggestions.forEachIndexed { i, s ->
                        Text(
                            "· ${s.label}",
                            style = PanoType.mono12,
                            color = pano.text,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Setting typing to false makes the effect clear the list
                                    // instead of searching again for the chosen label. Coordinates
                                    // are taken only when the suggestion has both lat and lon.
                                    address = s.label
                                    suggestions = emptyList()
                                    typing = false
                                    if (s.lat != null && s.lon != null) setPoint(s.lat, s.lon, "address")
                                }
                                .padding(10.dp),
                        )
                        // Dividers go only between rows, not after the last one.
                        if (i < suggestions.lastIndex) HorizontalDivider(color = pano.hairline)
                    }
                }
            }
        }

        Column(Modifier.padding(top = 12.dp)) {
            FormLabel("ТОЧКА")
            Row(Modifier.fillMaxWidth().padding(top = 5.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                PanoButton(tr("Моё местоположение"), onClick = {
                    gps.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }, modifier = Modifier.weight(1f))
                PanoButton(tr("Указать на карте"), onClick = { showMap = true }, modifier = Modifier.weight(1f))
            }
            // The text shows the stored strings as they are and needs both to parse, while the
            // colour depends only on lat.
            val la = lat.toDoubleOrNull()
            Text(
                if (la != null && lon.toDoubleOrNull() != null) "✓ ${lat}, ${lon} · ${sourceLabel(source)}"
                else tr("Точка не задана"),
                style = PanoType.mono11, color = if (la != null) pano.muted else pano.red,
                modifier = Modifier.padding(top = 5.dp),
            )
        }

        FormLabel(tr("ОПИСАНИЕ"))
        PanoTextField(description, { description = it }, placeholder = tr("по желанию"), singleLine = false)

        // The active toggle appears only when editing, so a new building is always sent with
        // is_active true.
        if (building != null) {
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                ToggleRow(tr("Активно"), active, { active = it })
            }
        }

        if (error != null) Text(error!!, style = PanoType.mono12, color = pano.red, modifier = Modifier.padding(top = 8.dp))

        // Удаление — только через диалог подтверждения.
        if (building != null) {
            // The delete label includes the building's camerasCount.
            PanoButton(
                tr("УДАЛИТЬ ЗДАНИЕ  ·  {n}", "n" to "${building.camerasCount}"),
                onClick = { showDelete = true }, variant = BtnVariant.Danger,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }

    // The picker opens at the current point when both strings parse, otherwise with no point. A
    // pick goes through setPoint with source "map" and closes the picker, as closing does.
    if (showMap) {
        PointPicker(
            point = if (lat.toDoubleOrNull() != null && lon.toDoubleOrNull() != null)
                GeoPoint(lat.toDouble(), lon.toDouble()) else null,
            onPick = { p -> setPoint(p.latitude, p.longitude, "map"); showMap = false },
            onClose = { showMap = false },
        )
    }

    // Unlike save, every failure type is caught here and shown as a toast, using the exception
    // message or a fixed text when it has none.
    if (showDelete && building != null) {
        ConfirmDialog(
            title = tr("Удалить здание"),
            body = tr("Удалить «{name}» со всеми помещениями, планами этажей и метками? Камеры останутся в системе.", "name" to building.name),
            confirmLabel = tr("Удалить"), destructive = true,
            onConfirm = {
                scope.launch {
                    // onDeleted is called only after the server confirms the deletion.
                    runCatching { app.api.buildingDelete(building.id) }
                        .onSuccess { Toasts.ok(tr("Здание удалено")); onDeleted() }
                        .onFailure { Toasts.error(it.message ?: tr("Не удалось удалить здание")) }
                }
            },
            onDismiss = { showDelete = false },
        )
    }
}

/** How the point was set, for the line under the point buttons. */
private fun sourceLabel(source: String) = when (source) {
    "address" -> tr("по адресу")
    "map" -> tr("на карте")
    "gps" -> tr("по GPS")
    else -> tr("вручную")
}

/** The address field's hint while the server's geocoder is off. */
private fun geocoderHintOff() = tr("Подсказки адресов выключены на сервере: точку ставят на карте, адрес вписывают руками.")
