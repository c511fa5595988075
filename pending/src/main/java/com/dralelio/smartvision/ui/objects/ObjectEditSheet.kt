package com.dralelio.smartvision.ui.objects

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GeoItem
import com.dralelio.smartvision.data.api.ObjCard
import com.dralelio.smartvision.data.api.ObjChoices
import com.dralelio.smartvision.data.api.geoReverse
import com.dralelio.smartvision.data.api.geoSuggest
import com.dralelio.smartvision.data.api.objectChoices
import com.dralelio.smartvision.data.api.saveObject
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.BadgeTone
import com.dralelio.smartvision.ui.components.Banner
import com.dralelio.smartvision.ui.components.BannerStyle
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ChipPicker
import com.dralelio.smartvision.ui.components.ErrorBanner
import com.dralelio.smartvision.ui.components.Field
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.SectionLabel
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.filterNumChar
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.map.dotIcon
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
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
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ObjectEditSheet(
    card: ObjCard?,                       // null — создание
    onDone: () -> Unit,
    onSaved: (Long) -> Unit,
) {
    val app = LocalContext.current.applicationContext as DralelioApp
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val c = Pano.colors
    // If boot data has no kind titles, these three kinds are offered.
    val kindTitles = app.boot?.kindTitles?.toList()
        ?: listOf("vehicle" to tr("Машина"), "site" to tr("Площадка"), "point" to tr("Точка"))
    val isNew = card == null

    var kind by remember { mutableStateOf(card?.kind ?: "vehicle") }
    var name by remember { mutableStateOf(card?.name ?: "") }
    var code by remember { mutableStateOf(card?.code ?: "") }
    var subtitle by remember { mutableStateOf(card?.subtitle ?: "") }
    var note by remember { mutableStateOf(card?.note ?: "") }
    // Stored coordinates are loaded only for a non-vehicle card and are reformatted to six
    // decimals, so a vehicle card always starts with empty fields.
    var lat by remember { mutableStateOf(card?.takeIf { it.kind != "vehicle" }?.lat?.let { fmt(it) } ?: "") }
    var lon by remember { mutableStateOf(card?.takeIf { it.kind != "vehicle" }?.lon?.let { fmt(it) } ?: "") }
    var tracker by remember { mutableStateOf(card?.tracker?.id) }
    var trunk by remember { mutableStateOf(card?.trunk?.id) }
    // An observable list, so toggling a camera chip recomposes the picker.
    val cams = remember { mutableStateListOf<Long>().apply { card?.cameras?.forEach { add(it.id) } } }

    var choices by remember { mutableStateOf<ObjChoices?>(null) }
    var choicesErr by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    var address by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf(listOf<GeoItem>()) }
    var placeLabel by remember { mutableStateOf<String?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }

    // Runs once per sheet. On ApiError, choices stays null, which hides the binding pickers and
    // keeps the bindings out of save().
    LaunchedEffect(Unit) {
        try {
            choices = objectChoices(app.api, card?.id)
        } catch (e: ApiError) {
            choicesErr = e.message
        }
    }
    LaunchedEffect(address) {
        val q = address.trim()
        // Queries under three characters clear the list and send no request.
        if (q.length < 3) { suggestions = emptyList(); return@LaunchedEffect }
        // The effect restarts on every change of address, which cancels the pending one, so a
        // lookup goes out only after 350 ms without typing.
        delay(350)
        // A failed lookup shows no suggestions rather than an error, and at most six are kept.
        suggestions = runCatching { geoSuggest(app.api, q) }.getOrDefault(emptyList()).take(6)
    }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res.values.none { it }) {
            Toasts.error(tr("Нет разрешения на местоположение. Его можно дать в настройках телефона."))
        } else myLocation(ctx) { la, lo ->
            lat = fmt(la); lon = fmt(lo)
            // Coordinates are written before the reverse lookup, so they show even if it fails. A
            // failure sets placeLabel to null, which hides the badge.
            scope.launch { placeLabel = runCatching { geoReverse(app.api, la, lo)?.label }.getOrNull() }
        }
    }

    fun setPoint(la: Double, lo: Double) {
        lat = fmt(la); lon = fmt(lo)
        scope.launch { placeLabel = runCatching { geoReverse(app.api, la, lo)?.label }.getOrNull() }
    }

    fun save() {
        // Checked before busy is set, so a blank name never starts a request.
        if (name.isBlank()) { error = tr("Укажите название объекта"); return }
        busy = true; error = null
        val params = buildMap<String, Any> {
            put("name", name.trim())
            put("kind", kind)
            put("code", code.trim())
            put("subtitle", subtitle.trim())
            put("note", note.trim())
            // Every save marks the object active.
            put("is_active", true)
            // Для машины координаты не шлём — пустые строки.
            put("lat", if (kind == "vehicle") "" else lat.trim())
            put("lon", if (kind == "vehicle") "" else lon.trim())
            // Привязки отправляем только если форма их загрузила (choices есть).
            if (choices != null) {
                put("tracker", tracker?.toString() ?: "")
                put("trunk", trunk?.toString() ?: "")
                // An empty camera selection is sent as an empty string rather than an empty list,
                // the same form used for a cleared tracker or trunk.
                put("cameras", if (cams.isNotEmpty()) cams.toList() else "")
            }
        }
        scope.launch {
            try {
                // card?.id is null for a new object.
                val id = saveObject(app.api, card?.id, params)
                Toasts.ok(if (isNew) tr("Объект заведён") else tr("Сохранено"))
                onSaved(id)
            } catch (e: ApiError) { error = e.message } finally { busy = false }
        }
    }

    PanoSheet(
        title = if (card == null) tr("Новый объект") else tr("Объект «{name}»", "name" to card.name),
        onClose = onDone,
        tall = true,
        actions = {
            PanoButton(
                if (isNew) tr("Создать объект") else tr("Сохранить"),
                { save() }, Modifier.fillMaxWidth(),
                BtnVariant.Primary, icon = Icons.Filled.Save, busy = busy, enabled = !busy,
            )
        },
    ) {
        // 1. Тип и название
        SectionLabel(tr("Тип"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            kindTitles.forEach { (code, title) ->
                val on = kind == code
                PanoBadge(
                    title, if (on) BadgeTone.Blue else BadgeTone.Gray,
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (on) c.accentSoft else c.inputBg)
                        .border(1.dp, if (on) c.accentPale else c.hairlineStrong, RoundedCornerShape(8.dp))
                        .clickable { kind = code }
                        .padding(horizontal = 11.dp, vertical = 7.dp),
                )
            }
        }
        Field(tr("Название"), name, { name = it }, Icons.Filled.DirectionsCar, placeholder = tr("например: Белый Mercedes или Склад север"))
        // Обозначение — для машины это номер/гос.номер, ключ распознавания.
        Field(
            if (kind == "vehicle") tr("Номер / гос.номер") else tr("Код"),
            code, { code = it }, placeholder = if (kind == "vehicle") "A777AA777" else tr("любой короткий код"),
            hint = if (kind == "vehicle") tr("Ключ для распознавания по камерам — лучше точный гос.номер") else tr("Короткий идентификатор объекта"),
        )
        Field(tr("Подзаголовок"), subtitle, { subtitle = it }, Icons.AutoMirrored.Filled.Notes, singleLine = true,
            placeholder = tr("марка/модель или тип площадки"))
        Field(tr("Заметка"), note, { note = it }, placeholder = tr("внутренняя заметка"), minLines = 1)

        // 2. Для машины — только подсказка про «едет по GPS».
        if (kind == "vehicle") {
            Banner(style = BannerStyle.Info) {
                Text(tr("Постоянная точка не нужна — машина показывается по своей GPS-отметке (привяжите ей маячок выше)."),
                    color = c.text, style = PanoType.body)
            }
        }

        // 3. Точка на карте — только для площадки/точки.
        if (kind != "vehicle") {
            SectionLabel(tr("Точка на карте"))
            Field(tr("Адрес / место"), address, { address = it },
                placeholder = tr("улица, город — подставим координаты"),
                hint = tr("Начните вводить — выберите из подсказок, координаты подставятся сами"))
            if (suggestions.isNotEmpty()) {
                PanoCard(Modifier.fillMaxWidth()) {
                    suggestions.forEach { s ->
                        Box(Modifier.fillMaxWidth()
                            .clickable { setPoint(s.lat, s.lon); placeLabel = s.label; address = ""; suggestions = emptyList() }
                            .padding(horizontal = 12.dp, vertical = 10.dp)) {
                            Text(s.label, color = c.text, style = PanoType.body, maxLines = 1)
                        }
                    }
                }
            }
            if (placeLabel != null) {
                PanoBadge("📍 ${placeLabel}", BadgeTone.Gray, Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(c.inputBg).padding(10.dp))
            }
            // Кнопки координат: [Моя] [Карта] [Очистить].
            FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                PanoButton(tr("Моя"), {
                    val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    // Either permission already granted skips the dialog; otherwise both are
                    // requested together.
                    if (perms.any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }) {
                        myLocation(ctx) { la, lo -> setPoint(la, lo) }
                    } else permLauncher.launch(perms)
                }, Modifier.width(120.dp), BtnVariant.Ghost, icon = Icons.Filled.MyLocation)
                PanoButton(tr("Карта"), { pickerOpen = true }, Modifier.width(120.dp), BtnVariant.Ghost, icon = Icons.Filled.Map)
                // Enabled while either coordinate field has text. Clearing also drops the place
                // label.
                PanoButton(tr("Очистить"), { lat = ""; lon = ""; placeLabel = null },
                    Modifier.width(130.dp), BtnVariant.Danger, icon = Icons.Filled.Close, enabled = lat.isNotBlank() || lon.isNotBlank())
            }
            Text(tr("Либо поставьте точку на карте или задайте координаты вручную (широта, долгота)"), color = c.text3, style = PanoType.micro)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(tr("Широта"), lat, { lat = it.filterNumChar() }, Modifier.weight(1f), number = true)
                Field(tr("Долгота"), lon, { lon = it.filterNumChar() }, Modifier.weight(1f), number = true)
            }
        }

        // 4. Привязки — только если форма их предложила.
        choices?.let { ch ->
            SectionLabel(tr("Маячок"))
            // Tapping the selected chip clears the tracker.
            if (ch.trackers.isEmpty()) Text(tr("Нет свободных маячков (все заняты другими объектами)"), color = c.text3, style = PanoType.body)
            else ChipPicker(ch.trackers, selected = tracker, onToggle = { id -> tracker = if (tracker == id) null else id })

            SectionLabel(tr("Багажник"))
            // For a site or point the trunk picker is hidden, but trunk keeps its loaded value and
            // is still sent on save.
            if (kind != "vehicle") Text(tr("Багажник у площадки/точки в приложении не размечается — привязка там, где стоит сейф. (Сайт может, но в приложении это поле скрыто.)"), color = c.text3, style = PanoType.body)
            else if (ch.trunks.isEmpty()) Text(tr("Нет свободных отсеков (или все уже заняты этой машиной — можно отвязать ниже)"), color = c.text3, style = PanoType.body)
            else ChipPicker(ch.trunks, selected = trunk, onToggle = { id -> trunk = if (trunk == id) null else id })

            SectionLabel(tr("Камеры, учитываемые по объекту"))
            if (ch.cameras.isEmpty()) Text(tr("Камеры ещё не добавлены — добавьте их в разделе «Камеры». Пока объект ими не учитывается."), color = c.text3, style = PanoType.body)
            else ChipPicker(ch.cameras, selected = cams) { id -> if (id in cams) cams.remove(id) else cams.add(id) }
        } ?: Text(
            choicesErr ?: tr("Загружаем маячки, отсеки и камеры…"),
            color = if (choicesErr != null) c.red else c.text3, style = PanoType.body
        )

        ErrorBanner(error)
    }

    if (pickerOpen) {
        PointPicker(
            point = if (lat.toDoubleOrNull() != null && lon.toDoubleOrNull() != null)
                GeoPoint(lat.toDouble(), lon.toDouble()) else null,
            onPick = { p -> setPoint(p.latitude, p.longitude); pickerOpen = false },
            onClose = { pickerOpen = false },
        )
    }
}

/** Полноэкранная карта для точного выбора места. */
@Composable
fun PointPicker(point: GeoPoint?, onPick: (GeoPoint) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val c = Pano.colors
    // Starts from the passed point, so Done is enabled at once when coordinates already exist.
    var pick by remember { mutableStateOf(point) }
    // A remembered one-slot array keeps the marker across recompositions, and writing to it does
    // not trigger a recomposition.
    val markerState = remember { arrayOfNulls<Marker>(1) }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(c.bg)) {
            // With no point, the map opens on this fixed centre at zoom 5; with a point, it opens
            // at zoom 16.
            val start = point ?: GeoPoint(55.75, 37.62)
            PanoMap(
                Modifier.fillMaxSize(),
                PaddingValues(bottom = 88.dp, start = 8.dp),
                center = start,
                zoom = if (point != null) 16.0 else 5.0,
                onCreated = { mv ->
                    // Единственная метка: создаётся при первом выборе, дальше только переносится.
                    fun place(p: GeoPoint) {
                        var m = markerState[0]
                        if (m == null) {
                            m = Marker(mv).apply {
                                setAnchor(0.5f, 0.5f)
                                icon = dotIcon(ctx, Color(0xFF3B82F6), 26)
                            }
                            mv.overlays.add(m)
                            markerState[0] = m
                        }
                        m.position = p
                        mv.invalidate()
                    }
                    if (point != null) place(point)
                    // Ставим метку тапом и сразу показываем её на экране.
                    mv.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
                        // Tap and long press both move the pick, and returning true marks the
                        // event as handled.
                        override fun singleTapConfirmedHelper(p: GeoPoint): Boolean { pick = p; place(p); return true }
                        override fun longPressHelper(p: GeoPoint): Boolean { pick = p; place(p); return true }
                    }))
                },
            )
            Column(
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp)
                    .clip(RoundedCornerShape(10.dp)).background(c.glass).padding(12.dp),
                horizontalAlignment = Alignment.Start,
            ) { Text(tr("Коснитесь карты, чтобы поставить точку"), color = c.text, style = PanoType.rowTitle) }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PanoButton(tr("Отмена"), onClose, Modifier.weight(1f))
                // pick is non-null whenever this button is enabled, so onPick always gets a point.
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
    // Returns silently without permission; callers request it first.
    if (!hasLocation(ctx)) return
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    if (providers.isEmpty()) {
        Toasts.error(tr("Определение местоположения выключено в настройках телефона"))
        return
    }
    // Свежий последний пеленг (не старше 10 минут).
    val best = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .filter { System.currentTimeMillis() - it.time < 10 * 60_000 }
        .minByOrNull { it.accuracy }
    if (best != null) {
        onFix(best.latitude, best.longitude)
        // A fix coarser than 500 m is still used, only with a warning. toInt truncates the radius,
        // so 812.7 shows as 812.
        if (best.accuracy > 500) Toasts.show(tr("Точность около {accuracy} м: уточните точку на карте", "accuracy" to best.accuracy.toInt()))
        return
    }
    // Пеленга нет — просим одно новое определение.
    Toasts.show(tr("Определяем местоположение"))
    // Results are delivered on the main looper, so onFix runs on the UI thread.
    lm.requestSingleUpdate(providers.first(), object : LocationListener {
        override fun onLocationChanged(l: Location) {
            onFix(l.latitude, l.longitude)
            if (l.accuracy > 500) Toasts.show(tr("Точность около {accuracy} м: уточните точку на карте", "accuracy" to l.accuracy.toInt()))
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }, Looper.getMainLooper())
}
