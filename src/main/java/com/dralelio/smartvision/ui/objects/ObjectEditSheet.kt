/*
 * Lets the user create an object or edit an existing one in a bottom sheet: its kind, name, code,
 * subtitle and note, a map point for kinds other than vehicle, and links to a tracker, a trunk and
 * cameras. ObjectEditSheet owns every piece of form state as remembered MutableState holders and
 * passes the same holders to ObjectEditSheetForm, which draws and edits them, and to the footer. A
 * point can come from address suggestions, the full-screen PointPicker or the phone's location
 * through myLocation. Each of these sources goes through objectEditSheetSetPoint, which writes the
 * coordinates and then looks up a place label. objectEditSheetSave turns the state into a
 * parameter map and sends it.
 */
package com.dralelio.smartvision.ui.objects

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.data.api.GeoItem
import com.dralelio.smartvision.data.api.ObjCard
import com.dralelio.smartvision.data.api.ObjChoices
import com.dralelio.smartvision.data.api.geoReverse
import com.dralelio.smartvision.data.api.geoSuggest
import com.dralelio.smartvision.data.api.objectChoices
import com.dralelio.smartvision.data.api.saveObject
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.CheckRow
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.geofences.defaultCenter
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.map.dotIcon
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import java.util.Locale

/** Число → строка с точкой без разделителей тысяч. */
private fun fmt(v: Double) = "%.6f".format(Locale.US, v)

/** Создание нового объекта (card=null) или редактирование существующего card. */
@Composable
fun ObjectEditSheet(
    card: ObjCard?,                       // null — создание
    onDone: () -> Unit,
    onSaved: (Long?) -> Unit,
) {
    // The application object is needed for its api client and its boot data.
    val app = LocalContext.current.applicationContext as DralelioApp
    // The current context is used for permission checks and the location service, which the
    // application context alone is not asked for here.
    val ctx = LocalContext.current
    // Coroutines in this scope are cancelled when the sheet leaves the composition, so a pending
    // save or reverse lookup stops on dismiss.
    val scope = rememberCoroutineScope()
    val c = Pano.colors
    // Pairs of kind key and title. When boot data or its kindTitles is missing, three built-in
    // kinds are used.
    val kindTitles = app.boot?.kindTitles?.toList()
        ?: listOf("vehicle" to tr("Машина"), "site" to tr("Площадка"), "point" to tr("Точка"))

    // A new object starts as a vehicle; an edited one keeps its own kind.
    val kind = remember { mutableStateOf(card?.kind ?: "vehicle") }
    val name = remember { mutableStateOf(card?.name ?: "") }
    val code = remember { mutableStateOf(card?.code ?: "") }
    val subtitle = remember { mutableStateOf(card?.subtitle ?: "") }
    val note = remember { mutableStateOf(card?.note ?: "") }
    // A vehicle card starts with empty coordinates. Other cards are shown through fmt; for
    // example, 55.75 becomes "55.750000".
    val lat = remember { mutableStateOf(card?.takeIf { it.kind != "vehicle" }?.lat?.let { fmt(it) } ?: "") }
    val lon = remember { mutableStateOf(card?.takeIf { it.kind != "vehicle" }?.lon?.let { fmt(it) } ?: "") }
    // Null means no tracker, which matches the "not selected" option in the tracker picker.
    val tracker = remember { mutableStateOf(card?.tracker?.id) }
    val trunk = remember { mutableStateOf(card?.trunk?.id) }
    // An observable list, so toggling a camera recomposes the form.
    val cams = remember { mutableStateListOf<Long>().apply { card?.cameras?.forEach { add(it.id) } } }

    // Null while the lists are loading and also after a failed load.
    val choices = remember { mutableStateOf<ObjChoices?>(null) }
    val choicesErr = remember { mutableStateOf<String?>(null) }
    // Holds the message from a failed save or an empty name, shown at the bottom of the form.
    val error = remember { mutableStateOf<String?>(null) }
    // True while a save request runs; it is reset in the save's finally block.
    val busy = remember { mutableStateOf(false) }

    // The typed address text. It starts empty even when editing, because only coordinates are
    // stored on the card.
    val address = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf(listOf<GeoItem>()) }
    // Label from the reverse lookup for the current point; null hides the note.
    val placeLabel = remember { mutableStateOf<String?>(null) }
    // When true, the full-screen PointPicker is shown over the sheet.
    val pickerOpen = remember { mutableStateOf(false) }

    // Runs once per sheet. On ApiError, choices stays null, which hides the binding pickers and
    // keeps the bindings out of the save.
    LaunchedEffect(Unit) {
        try {
            // Passes the edited object's id, or null for a new object.
            choices.value = app.api.objectChoices(card?.id)
        } catch (e: ApiError) {
            choicesErr.value = e.message
        }
    }
    // Keying the effect on the text restarts it on every keystroke, which cancels the pending
    // delay. A request is only sent after 350 ms without typing.
    LaunchedEffect(address.value) {
        val q = address.value.trim()
        // Fewer than three characters clear the list at once. For example, "Mo" clears it, while
        // "Mos" queries after the pause.
        if (q.length < 3) { suggestions.value = emptyList(); return@LaunchedEffect }
        delay(350)
        // Any failure gives an empty list instead of an error, and at most six suggestions are
        // kept.
        suggestions.value = runCatching { app.api.geoSuggest(q) }.getOrDefault(emptyList()).take(6)
    }

    // Runs after the permission dialog started from useMyLocation. Having either the fine or the
    // coarse permission is enough to go on.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res.values.none { it }) {
            // Reached only when every requested permission was refused, or when the result map is
            // empty.
            Toasts.error(tr("Нет разрешения на местоположение. Его можно дать в настройках телефона."))
        } else myLocation(ctx) { la, lo -> objectEditSheetSetPoint(scope, lat, lon, app, placeLabel, la, lo) }
    }

    // The title switches between create and edit by whether card is null.
    PanoSheet(
        title = if (card == null) tr("Новый объект") else tr("Объект «{name}»", "name" to card.name),
        onDismiss = onDone,
        scrollable = true,
        footer = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The footer gets the same state holders as the form, so it sees every edit
                // without copying.
                ObjectEditSheetSaveRow(
                    scope, app, card, onSaved, cams, name, error, busy, kind, code, subtitle, note, lat, lon,
                    choices, tracker, trunk,
                ).run { invoke() }
            }
        },
    ) {
        // The form object is rebuilt on each recomposition but holds only references. Content
        // needs the ColumnScope receiver from the sheet body.
        ObjectEditSheetForm(
            kindTitles, c, kind, name, code, subtitle, address, suggestions, scope, app, lat, lon, placeLabel,
            ctx, permLauncher, pickerOpen, choices, choicesErr, app.boot, tracker, trunk, cams, note, error,
        ).run { Content() }
    }

    // Both the pick and the close callbacks clear the flag, which removes the dialog.
    if (pickerOpen.value) {
        // A start point is passed only when both fields parse. For example, lat "55.7" with an
        // empty lon gives null, and the picker opens on the default centre.
        PointPicker(
            point = if (lat.value.toDoubleOrNull() != null && lon.value.toDoubleOrNull() != null)
                GeoPoint(lat.value.toDouble(), lon.value.toDouble()) else null,
            onPick = { p ->
                objectEditSheetSetPoint(scope, lat, lon, app, placeLabel, p.latitude, p.longitude)
                pickerOpen.value = false
            },
            onClose = { pickerOpen.value = false },
        )
    }
}

/** Точка объекта: координаты сразу, подпись места — обратным геокодом. */
internal fun objectEditSheetSetPoint(
    scope: CoroutineScope, lat: MutableState<String>, lon: MutableState<String>, app: DralelioApp,
    placeLabel: MutableState<String?>, la: Double, lo: Double,
) {
    // The coordinates are stored with six decimals and a dot, the same format as at load time.
    lat.value = fmt(la); lon.value = fmt(lo)
    // Coordinates are written before the reverse lookup, so they show even if it fails. A
    // failure sets placeLabel to null, which hides the note.
    scope.launch { placeLabel.value = runCatching { app.api.geoReverse(la, lo)?.label }.getOrNull() }
}

/** Сохранение формы: создание (card=null) или правка; пустое название не отправляется. */
internal fun objectEditSheetSave(
    cams: SnapshotStateList<Long>, scope: CoroutineScope, name: MutableState<String>,
    error: MutableState<String?>, busy: MutableState<Boolean>, kind: MutableState<String>,
    code: MutableState<String>, subtitle: MutableState<String>, note: MutableState<String>,
    lat: MutableState<String>, lon: MutableState<String>, choices: MutableState<ObjChoices?>,
    tracker: MutableState<Long?>, trunk: MutableState<Long?>, app: DralelioApp, card: ObjCard?,
    onSaved: (Long?) -> Unit,
) {
    // A blank name stops here, before busy is set, so no request goes out.
    if (name.value.isBlank()) { error.value = tr("Укажите название объекта"); return }
    // Clears any earlier error so a stale message does not stay during the new attempt.
    busy.value = true; error.value = null
    val vehicle = kind.value == "vehicle"
    // Text fields are trimmed, and is_active is always sent as true.
    val params = buildMap<String, Any> {
        put("name", name.value.trim())
        put("kind", kind.value)
        put("code", code.value.trim())
        put("subtitle", subtitle.value.trim())
        put("note", note.value.trim())
        put("is_active", true)
        // Для машины координаты не шлём — пустые строки.
        put("lat", if (vehicle) "" else lat.value.trim())
        put("lon", if (vehicle) "" else lon.value.trim())
        // Привязки отправляем только если форма их загрузила (choices есть).
        if (choices.value != null) {
            // A missing tracker is sent as an empty string.
            put("tracker", tracker.value?.toString() ?: "")
            put("trunk", trunk.value?.toString() ?: "")
            // Camera ids go as a list; with none checked, an empty string is sent instead. For
            // example, [3, 7] goes as the list, while [] goes as "".
            put("cameras", if (cams.isNotEmpty()) cams.toList() else "")
        }
    }
    // Only ApiError is caught, and its message is shown in the form. busy is reset either way.
    scope.launch {
        try {
            // A null id asks for a new object. The returned id is handed to onSaved.
            val id = app.api.saveObject(card?.id, params)
            // The toast text depends on whether an object was created or an existing one was
            // saved.
            Toasts.ok(if (card == null) tr("Объект заведён") else tr("Сохранено"))
            onSaved(id)
        } catch (e: ApiError) { error.value = e.message } finally { busy.value = false }
    }
}

/** Полноэкранная карта для точного выбора места. */
@Composable
fun PointPicker(point: GeoPoint?, onPick: (GeoPoint) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val c = Pano.colors
    // Starts from the incoming point, so Done is already enabled when a point exists.
    var pick by remember { mutableStateOf(point) }
    // A one-slot array keeps the marker across recompositions without being state, so moving the
    // marker does not recompose the dialog.
    val markerState = remember { arrayOfNulls<Marker>(1) }

    // usePlatformDefaultWidth = false lets the dialog take the full screen width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(c.bg)) {
            // Falls back to the default centre when there is no point yet.
            val start = point ?: defaultCenter()
            // The bottom padding keeps the button row clear of the map content. An existing point
            // opens at street zoom 16; otherwise the map opens at a wide zoom of 5.
            PanoMap(
                Modifier.fillMaxSize(),
                PaddingValues(bottom = 88.dp, start = 8.dp),
                center = start,
                zoom = if (point != null) 16.0 else 5.0,
                onReady = { mv ->
                    // Единственная метка: создаётся при первом выборе, дальше только переносится.
                    fun place(p: GeoPoint) {
                        // The marker is created lazily on the first call for this map view.
                        var m = markerState[0]
                        if (m == null) {
                            m = Marker(mv).apply {
                                setAnchor(0.5f, 0.5f)
                                icon = dotIcon(ctx, Color(0xFF3B82F6), 26)
                            }
                            // The marker is added as an overlay once; later calls only move it.
                            mv.overlays.add(m)
                            markerState[0] = m
                        }
                        // Moving the position does not redraw by itself, hence the invalidate that
                        // follows.
                        m.position = p
                        mv.invalidate()
                    }
                    if (point != null) place(point)
                    // Ставим метку тапом и сразу показываем её на экране.
                    mv.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
                        // Stores the pick for the Done button and moves the marker. Returning true
                        // consumes the tap.
                        override fun singleTapConfirmedHelper(p: GeoPoint): Boolean { pick = p; place(p); return true }
                        // A long press is handled the same way as a tap.
                        override fun longPressHelper(p: GeoPoint): Boolean { pick = p; place(p); return true }
                    }))
                },
            )
            // A floating hint at the top, kept below the status bar.
            Column(
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp)
                    .clip(RoundedCornerShape(10.dp)).background(c.glass).padding(12.dp),
                horizontalAlignment = Alignment.Start,
            ) { Text(tr("Коснитесь карты, чтобы поставить точку"), color = c.text, style = PanoType.rowTitle) }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Cancel closes without calling onPick.
                PanoButton(tr("Отмена"), onClose, Modifier.weight(1f))
                // Done is enabled only after a point exists. It hands over the point, and the
                // caller closes the dialog.
                PanoButton(trp("кнопка", "Готово"), { pick?.let(onPick) }, Modifier.weight(1f), BtnVariant.Primary,
                    enabled = pick != null)
            }
        }
    }
}

/** Есть ли на телефоне разрешение на местоположение (точное или примерное). */
fun hasLocation(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** Берём свежую точку: последнюю из GPS/сети и, если её нет, одно новое определение. */
@SuppressLint("MissingPermission") // вызываем только при имеющемся разрешении
fun myLocation(ctx: Context, onFix: (Double, Double) -> Unit) {
    // Returns silently without permission; useMyLocation asks for permission before calling.
    if (!hasLocation(ctx)) return
    // The location service is taken from the passed context.
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Keeps GPS before network. A provider whose check throws counts as disabled.
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    // With both providers off, the user is told and nothing is requested.
    if (providers.isEmpty()) {
        Toasts.error(tr("Определение местоположения выключено в настройках телефона"))
        return
    }
    // Свежий последний пеленг (не старше 10 минут).
    val best = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .filter { System.currentTimeMillis() - it.time < 10 * 60_000 }
        .minByOrNull { it.accuracy }
    // best is the most accurate last fix younger than 10 minutes (600000 ms). For example, an
    // 8-minute-old GPS fix at 20 m wins over a 2-minute-old network fix at 800 m.
    if (best != null) {
        onFix(best.latitude, best.longitude)
        // Above 500 m the user is asked to refine the point on the map. For example, 812.4 m is
        // shown as 812.
        if (best.accuracy > 500) Toasts.show(tr("Точность около {accuracy} м: уточните точку на карте", "accuracy" to best.accuracy.toInt()))
        // A fresh fix is enough, so no new request is made.
        return
    }
    // Пеленга нет — просим одно новое определение.
    Toasts.show(tr("Определяем местоположение"))
    // Only onLocationChanged acts; the other callbacks are left empty.
    val listener = object : LocationListener {
        override fun onLocationChanged(l: Location) {
            onFix(l.latitude, l.longitude)
            if (l.accuracy > 500) Toasts.show(tr("Точность около {accuracy} м: уточните точку на карте", "accuracy" to l.accuracy.toInt()))
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }
    // Asks the first enabled provider, which is GPS when it is on. The callback runs on the main
    // thread, so it can write Compose state.
    lm.requestSingleUpdate(providers.first(), listener, Looper.getMainLooper())
    // A provider that never answers (GPS indoors) is given up after a minute, so the request
    // does not hold the sheet's callbacks for good.
    Handler(Looper.getMainLooper()).postDelayed({ lm.removeUpdates(listener) }, 60_000)
}

/**
 * Holds references to the sheet's state and callbacks and no state of its own, so every change it
 * makes is seen by ObjectEditSheet and the save.
 */
internal class ObjectEditSheetForm(private val kinds: List<Pair<String, String>>, private val c: PanoColors, private val kindState: MutableState<String>, private val nameState: MutableState<String>, private val codeState: MutableState<String>, private val subtitleState: MutableState<String>, private val addressState: MutableState<String>, private val suggestionsState: MutableState<List<GeoItem>>, private val scope: CoroutineScope, private val app: DralelioApp, private val latState: MutableState<String>, private val lonState: MutableState<String>, private val placeLabelState: MutableState<String?>, private val ctx: Context, private val locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val pickingState: MutableState<Boolean>, private val choicesState: MutableState<ObjChoices?>, private val choicesErrorState: MutableState<String?>, private val boot: Bootstrap?, private val trackerState: MutableState<Long?>, private val trunkState: MutableState<Long?>, private val cams: SnapshotStateList<Long>, private val noteState: MutableState<String>, private val errorState: MutableState<String?>) {
    @Composable
    fun ColumnScope.Content() {
        // Switching to vehicle hides the location block but keeps lat and lon in state; the save
        // then sends them empty.
        FormLabel(tr("Вид"))
        PanoSegmented(
            options = kinds,
            selected = kindState.value,
            onSelect = { k -> kindState.value = k },
        )
        // The name is the only field the save checks before sending.
        FormLabel(tr("Название"))
        PanoTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            placeholder = tr("Название"),
            capitalize = true,
        )
        // Shown in a monospace style.
        FormLabel(tr("Обозначение"))
        PanoTextField(
            value = codeState.value,
            onValueChange = { codeState.value = it },
            placeholder = tr("Госномер, инвентарный номер"),
            mono = true,
        )
        FormLabel(tr("Подзаголовок"))
        PanoTextField(
            value = subtitleState.value,
            onValueChange = { subtitleState.value = it },
            placeholder = tr("Маршрут, адрес, водитель"),
            capitalize = true,
        )

        // Место: адрес ↔ точка. Машина приходит с борта — геокод ей не нужен.
        if (kindState.value != "vehicle") {
            // Shown only for kinds other than vehicle.
            FormLabel(tr("Где стоит"))
            // Each change here restarts the debounced suggestion effect in ObjectEditSheet.
            PanoTextField(
                value = addressState.value,
                onValueChange = {
                    addressState.value = it
                },
                placeholder = tr("Адрес: начните вводить"),
                capitalize = true,
            )
            // Подсказки геокодера. По тапу берём адрес целиком и его точку.
            suggestionsState.value.forEach { item ->
                Text(
                    item.label,
                    style = PanoType.small,
                    color = c.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.card2)
                        .clickable {
                            // Uses the suggestion's own coordinates and starts the reverse lookup
                            // for the label.
                            objectEditSheetSetPoint(scope, latState, lonState, app, placeLabelState, item.lat, item.lon)
                            // Puts the full label into the field, which changes the effect's key
                            // again.
                            addressState.value = item.label
                            // Clears the list at once after a choice.
                            suggestionsState.value = emptyList()
                        }
                        .padding(10.dp),
                )
            }
            // Координаты остаются точным редактором.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Free text with no check here. The picker uses it only if it parses as a number.
                PanoTextField(
                    value = latState.value,
                    onValueChange = {
                        latState.value = it
                    },
                    placeholder = tr("Широта"),
                    keyboardType = KeyboardType.Decimal,
                    mono = true,
                    modifier = Modifier.weight(1f),
                )
                // Same as latitude. Both fields must parse for the picker to start from this
                // point.
                PanoTextField(
                    value = lonState.value,
                    onValueChange = {
                        lonState.value = it
                    },
                    placeholder = tr("Долгота"),
                    keyboardType = KeyboardType.Decimal,
                    mono = true,
                    modifier = Modifier.weight(1f),
                )
            }
            // The note appears once the reverse lookup returns a label.
            placeLabelState.value?.let { Note(it) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Opens PointPicker through the shared flag.
                PanoButton(
                    variant = BtnVariant.Tinted,
                    text = tr("Указать на карте"),
                    icon = PanoIcons.map,
                    onClick = { pickingState.value = true },
                )
                // Either fetches the location or first asks for permission.
                PanoButton(
                    variant = BtnVariant.Tinted,
                    text = tr("Моё местоположение"),
                    icon = PanoIcons.target,
                    onClick = {
                        useMyLocation(ctx, locPerm, scope, latState, lonState, app, placeLabelState)
                    },
                )
            }
            // Explains that empty coordinates are allowed and mean the object is off the map.
            Note(tr("Пустые координаты: объекта нет на карте. Это законное состояние, выдуманная точка хуже пустой."))
        } else {
            // A vehicle has no stored point, so no location inputs are shown.
            Note(tr("Положение машины приходит от прибора живьём, своей точки у неё нет."))
        }
        // The equipment block has three states: load error, loading, or the pickers.
        FormLabel(tr("Оборудование"))
        // Copied to a local value so the else branch can use it as non-null.
        val choices = choicesState.value
        when {
            // The error is checked first: after a failure choices stays null, so the spinner would
            // otherwise show forever.
            choicesErrorState.value != null ->
                Note(choicesErrorState.value!!, NoteKind.Err)
            // Shown until objectChoices returns.
            choices == null -> PanoSpinner(tr("Загрузка оборудования"))
            else -> {
                // Один объект — один прибор и один транк.
                Text(tr("Прибор"), style = PanoType.small, color = c.muted)
                // The null option comes first, so a tracker can be unlinked. Each label is the
                // name plus the protocol title from boot, or the raw protocol when there is no
                // title.
                val trackerItems: List<Pair<Long?, String>> =
                    listOf<Pair<Long?, String>>(null to tr("Не выбран")) +
                        choices.trackers.map { t ->
                            t.id to "${t.name} · ${boot?.protocolTitle(t.protocol) ?: t.protocol}"
                        }
                // Selecting writes the id, or null, straight into the shared state.
                PanoSelect(
                    options = trackerItems,
                    selected = trackerState.value,
                    onSelect = { trackerState.value = it },
                )
                Text(tr("Транк"), style = PanoType.small, color = c.muted)
                // Built the same way as the tracker list, without a protocol.
                val trunkItems: List<Pair<Long?, String>> =
                    listOf<Pair<Long?, String>>(null to tr("Не выбран")) +
                        choices.trunks.map { t -> t.id to t.name }
                // Selecting writes the id, or null, into the shared state.
                PanoSelect(
                    options = trunkItems,
                    selected = trunkState.value,
                    onSelect = { trunkState.value = it },
                )
                // Камеры многие.
                Text(tr("Камеры"), style = PanoType.small, color = c.muted)
                // With no cameras, a note replaces the list.
                if (choices.cameras.isEmpty()) {
                    Note(tr("Камер в аккаунте нет"))
                }
                // Each row's check state comes from the shared camera id list, and toggling adds
                // or removes that id.
                choices.cameras.forEach { cam ->
                    CheckRow(
                        title = cam.name,
                        hint = cam.location,
                        checked = cams.contains(cam.id),
                        onChange = {
                            if (it) cams.add(cam.id) else cams.remove(cam.id)
                        },
                    )
                }
            }
        }
        // Multi-line field with at least two lines.
        FormLabel(tr("Заметка"))
        PanoTextField(
            value = noteState.value,
            onValueChange = { noteState.value = it },
            placeholder = tr("Для своих"),
            singleLine = false,
            minLines = 2,
            capitalize = true,
        )
        // Shows the save or validation error last, next to the footer.
        errorState.value?.let { Note(it, NoteKind.Err) }
    }

    /**
     * Split into two paths by whether the permission is already held.
     */
    private fun useMyLocation(ctx: Context, locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, scope: CoroutineScope, latState: MutableState<String>, lonState: MutableState<String>, app: DralelioApp, placeLabelState: MutableState<String?>) {
        // With permission, the location is fetched and applied directly.
        if (hasLocation(ctx)) {
            myLocation(ctx) { lat, lon -> objectEditSheetSetPoint(scope, latState, lonState, app, placeLabelState, lat, lon) }
        } else {
            // Without permission, both fine and coarse are requested. The launcher's callback in
            // ObjectEditSheet fetches the location after a grant.
            locPerm.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }
}
