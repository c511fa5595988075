/*
 * Builds the screen that creates or edits one geofence zone. ZoneEditScreen loads the zone list,
 * the palette and the live devices once per id, then shows a spinner, an error or ZoneForm.
 * ZoneForm seeds its remembered form state and a ZoneDraft from the loaded zone, and shares that
 * draft with ZoneEditorMap and the shape buttons. On save it validates the input, flattens every
 * field into a string-keyed map and sends it with geofenceSave. NumRow renders the digit-only
 * alert fields, and drawHint turns the draft's kind and vertex count into the instruction text
 * under the map.
 */
package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.data.api.Zone
import com.dralelio.smartvision.data.api.geofenceSave
import com.dralelio.smartvision.data.api.geofences
import com.dralelio.smartvision.data.api.live
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.CheckRow
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

import org.json.JSONArray
import org.osmdroid.util.GeoPoint

import kotlinx.coroutines.launch

/**
 * Each pair maps the kind key stored in ZoneDraft and sent to the server to its segment label; the
 * keys must match the literal "polygon", "line" and "circle" checks further down.
 */
private val KINDS = listOf("polygon" to tr("Полигон"), "line" to tr("Коридор"), "circle" to tr("Круг"))

// Экран создания и правки геозоны.
// Состояние формы держится здесь же; геометрия и история правок -- в ZoneDraft.
@Composable
fun ZoneEditScreen(id: Long?, onBack: () -> Unit, onSaved: (Long) -> Unit) {
    val app = LocalContext.current.applicationContext as DralelioApp
    var zone by remember { mutableStateOf<Zone?>(null) }
    var palette by remember { mutableStateOf<List<String>>(emptyList()) }
    var devices by remember { mutableStateOf<List<TrackerDevice>?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on id, so the fetch reruns only when a different zone is opened. A geofences failure
    // is reported as an error, but a failure to read live devices only leaves the device list
    // empty; loaded becomes true after both calls finish.
    LaunchedEffect(id) {
        try {
            val gf = app.api.geofences()
            palette = gf.palette
            // For a new zone (id null) no lookup is made and zone stays null; for an id missing
            // from the list, the next line turns the miss into an error.
            zone = id?.let { i -> gf.zones.firstOrNull { it.id == i } }
            if (id != null && zone == null) error = tr("Зона не найдена")
        } catch (e: ApiError) { error = e.message }
        devices = runCatching { app.api.live().devices }.getOrDefault(emptyList())
        loaded = true
    }

    Column(Modifier.fillMaxSize()) {
        // ZoneForm is composed only in the last branch, after loading, so the remember blocks
        // inside it see the final zone, palette and devices and are initialised once.
        if (!loaded) {
            PanoTopBar(if (id == null) tr("Новая зона") else tr("Зона"), onBack = onBack)
            PanoSpinner(tr("Загрузка"))
        } else if (error != null) {
            PanoTopBar(if (id == null) tr("Новая зона") else tr("Зона"), onBack = onBack)
            // error is a delegated state property, so Kotlin cannot smart-cast it after the null
            // check, and the assertion is needed.
            Note(error!!, NoteKind.Err, modifier = Modifier.padding(16.dp))
        } else {
            ZoneForm(zone, palette, devices ?: emptyList(), onBack, onSaved)
        }
    }
}

@Composable
private fun ColumnScope.ZoneForm(zone: Zone?, palette: List<String>,
                                 devices: List<TrackerDevice>, onBack: () -> Unit,
                                 onSaved: (Long) -> Unit) {
    val app = LocalContext.current.applicationContext as DralelioApp
    val colors = Pano.colors
    val scope = rememberCoroutineScope()

    // A missing or non-positive radius falls back to 100 m and a missing or non-positive width to
    // 50 m. The colour falls back to the fifth palette entry, or to the fixed hex literal when the
    // palette has fewer than five entries.
    val draft = remember {
        ZoneDraft(
            zone?.kind ?: "polygon",
            zone?.points ?: emptyList(),
            zone?.radiusM?.takeIf { it > 0 } ?: 100.0,
            zone?.widthM?.takeIf { it > 0 } ?: 50.0,
            zone?.color ?: palette.getOrElse(4) { "#3B82F6" },
        )
    }
    var name by remember { mutableStateOf(zone?.name ?: "") }
    var desc by remember { mutableStateOf(zone?.description ?: "") }

    // Числовые поля держим строками; текст радиуса обновляется,
    // если draft.radiusM изменили не из поля.
    var radiusText by remember { mutableStateOf(num(draft.radiusM, 0)) }
    // Runs when draft.radiusM changes. Typing a parsable value has already set the same radius, so
    // the comparison leaves the user's text alone: "12,5" parses to 12.5 and is not rewritten.
    // Only a change made elsewhere, such as through ZoneEditorMap, which holds the same draft,
    // reformats the text with num(..., 0).
    LaunchedEffect(draft.radiusM) {
        if (radiusText.replace(',', '.').toDoubleOrNull() != draft.radiusM)
            radiusText = num(draft.radiusM, 0)
    }
    // widthText is written only by the corridor width field below.
    var widthText by remember { mutableStateOf(num(draft.widthM, 0)) }

    // Seeded once from the zone's tracker ids. As a snapshot list, it makes the check rows and the
    // all-devices note recompose on every add or remove.
    val trackerIds = remember {
        mutableStateListOf<Long>().apply {
            zone?.trackerIds?.let { addAll(it) }
        }
    }
    var notifyEnter by remember { mutableStateOf(zone?.notifyEnter ?: true) }
    var notifyExit by remember { mutableStateOf(zone?.notifyExit ?: true) }
    // A stored threshold of zero or less starts as empty text, which the save path sends back as
    // 0; the cooldown instead starts at 15 when the zone has none.
    var speed by remember { mutableStateOf(zone?.notifySpeedKmh?.takeIf { it > 0 }?.toString() ?: "") }
    var stay by remember { mutableStateOf(zone?.notifyStayMin?.takeIf { it > 0 }?.toString() ?: "") }
    var absent by remember { mutableStateOf(zone?.notifyAbsentHours?.takeIf { it > 0 }?.toString() ?: "") }
    var cooldown by remember { mutableStateOf((zone?.cooldownMin ?: 15).toString()) }
    var isActive by remember { mutableStateOf(zone?.isActive ?: true) }

    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Picks the map centre once: the zone's first vertex, else the first device that has a
    // position, else defaultCenter().
    val center = remember {
        zone?.points?.firstOrNull()?.geo()
            ?: devices.firstNotNullOfOrNull { d -> d.pos?.let { GeoPoint(it.lat, it.lon) } }
            ?: defaultCenter()
    }
    // An existing zone opens closest, at 15; a new zone uses 14 when some device has a position
    // and 10 otherwise.
    val zoom = when {
        zone != null -> 15.0
        devices.any { it.pos != null } -> 14.0
        else -> 10.0
    }
    // Карта занимает ~42% высоты экрана.
    val mapH = (LocalConfiguration.current.screenHeightDp * 0.42f).dp

    // The title and the button label switch on zone == null, and the button shows its loading
    // state while saving is true.
    PanoTopBar(
        title = if (zone == null) tr("Новая зона") else tr("Зона «{name}»", "name" to zone.name),
        onBack = onBack,
        actions = {
            val create = zone == null
            PanoButton(
                if (create) tr("Добавить") else tr("Сохранить"),
                small = true, loading = saving,
                onClick = {
                    val r = radiusText.replace(',', '.').toDoubleOrNull() ?: 0.0
                    val w = widthText.replace(',', '.').toDoubleOrNull() ?: 0.0
                    if (name.isBlank()) {
                        // Radius and width are read from the text fields, not from the draft; a
                        // comma counts as the decimal point and unparsable text becomes 0.0.
                        // Checks stop at the first failure: first a blank name, then any message
                        // from GeoMath.validate. Nothing is sent, and saving stays false.
                        error = tr("Укажите название зоны")
                        return@PanoButton
                    }
                    GeoMath.validate(draft.kind, draft.points, r, w)?.let {
                        error = it
                        return@PanoButton
                    }
                    saving = true
                    error = null
                    val points = JSONArray().apply {
                        // Each vertex becomes a two-element [lat, lon] array, so a triangle
                        // serialises as three such pairs inside one array. That array, like
                        // tracker_ids, is sent as a JSON string inside the field map.
                        draft.points.forEach { p -> put(JSONArray().put(p.lat).put(p.lon)) }
                    }
                    val fields = mapOf<String, Any>(
                        "name" to name.trim(),
                        "description" to desc.trim(),
                        "kind" to draft.kind,
                        "points" to points.toString(),
                        "radius_m" to r,
                        "width_m" to w,
                        "color" to draft.color,
                        "is_active" to isActive,
                        // параметры отображения редактор не меняет -- отправляем прежние значения
                        "font_size" to (zone?.fontSize ?: 14),
                        "zoom_min" to (zone?.zoomMin ?: 1),
                        "zoom_max" to (zone?.zoomMax ?: 20),
                        "notify_enter" to notifyEnter,
                        "notify_exit" to notifyExit,
                        "notify_speed_kmh" to (speed.toIntOrNull() ?: 0),
                        "notify_stay_min" to (stay.toIntOrNull() ?: 0),
                        "notify_absent_hours" to (absent.toIntOrNull() ?: 0),
                        "cooldown_min" to (cooldown.toIntOrNull() ?: 15),
                        "tracker_ids" to JSONArray(trackerIds.toList()).toString(),
                    )
                    scope.launch {
                        // The request runs in the form's coroutine scope. On success, onSaved
                        // receives the returned zone's id, else the edited zone's id, else 0. An
                        // ApiError shows its message at the end of the form. The finally block
                        // clears saving on every outcome, so the button is enabled again.
                        try {
                            val saved = app.api.geofenceSave(zone?.id, fields)
                            Toasts.ok(if (create) tr("Зона добавлена") else tr("Сохранено"))
                            onSaved(saved?.id ?: (zone?.id ?: 0L))
                        } catch (e: ApiError) {
                            error = e.message
                        } finally {
                            saving = false
                        }
                    }
                })
        })

    // The map gets the same draft object as the buttons and fields, so edits from either side act
    // on one geometry. Its height is 42% of the screen: on an 800 dp screen that is 336 dp.
    ZoneEditorMap(draft, center, zoom, zone != null,
        Modifier.fillMaxWidth().height(mapH))

    // Подсказка и кнопки правки фигуры.
    Column(Modifier.fillMaxWidth().background(colors.surface)
        .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(drawHint(draft), color = colors.muted, style = PanoType.small)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Undo is enabled only while draft.canUndo is true. Vertex removal needs a selected
            // vertex, and circles get no vertex button at all.
            PanoButton(tr("Отменить"), onClick = { draft.undo() },
                small = true, enabled = draft.canUndo)
            if (draft.kind != "circle")
                PanoButton(tr("Удалить вершину"), onClick = { draft.removeSelected() },
                    small = true, enabled = draft.selected != null)
            PanoButton(tr("Заново"), onClick = { draft.clear() },
                variant = BtnVariant.Ghost, small = true, enabled = draft.points.isNotEmpty())
        }
    }

    // Остальное -- прокручиваемая панель.
    Column(Modifier.fillMaxWidth().weight(1f)
        .verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {

        FormLabel(tr("Вид"))
        // Switching kinds goes through draft.changeKind. The radius field appears only for circles
        // and the width field only for corridors.
        PanoSegmented(KINDS, selected = draft.kind, onSelect = { draft.changeKind(it) })

        if (draft.kind == "circle") {
            FormLabel(tr("Радиус, м"))
            // Each keystroke updates radiusText, but only a parsed value above zero reaches
            // draft.radiusM. Partial text such as "" or "0," stays on screen without touching the
            // draft.
            PanoTextField(value = radiusText,
                keyboardType = KeyboardType.Decimal,
                onValueChange = { v ->
                    radiusText = v
                    v.replace(',', '.').toDoubleOrNull()?.let {
                        if (it > 0) draft.radiusM = it
                    }
                })
        }
        if (draft.kind == "line") {
            FormLabel(tr("Ширина коридора, м"))
            // Same rule as the radius field: only positive parsed values reach draft.widthM.
            PanoTextField(value = widthText,
                keyboardType = KeyboardType.Decimal,
                onValueChange = { v ->
                    widthText = v
                    v.replace(',', '.').toDoubleOrNull()?.let {
                        if (it > 0) draft.widthM = it
                    }
                })
        }

        FormLabel(tr("Название"))
        // The name and the description are trimmed only when sent.
        PanoTextField(value = name, onValueChange = { name = it },
            placeholder = tr("Площадка, склад, маршрут"), capitalize = true)

        FormLabel(tr("Описание"))
        PanoTextField(value = desc, onValueChange = { desc = it },
            placeholder = tr("Для своих"), singleLine = false, minLines = 2,
            capitalize = true)

        if (palette.isNotEmpty()) {
            FormLabel(tr("Цвет"))
            // Swatches are laid out five per row, so a palette of 12 colours gives rows of 5, 5
            // and 2. The selected swatch, matched case-insensitively against draft.color, gets a
            // thicker border in the text colour.
            palette.chunked(5).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { css ->
                        val sel = css.equals(draft.color, ignoreCase = true)
                        // zoneColor receives the accent colour as its second argument. Tapping a
                        // swatch writes its string as-is into draft.color.
                        Box(Modifier.size(36.dp)
                            .clip(CircleShape)
                            .background(Color(zoneColor(css, colors.accent.toArgb())))
                            .border(if (sel) 3.dp else 1.dp,
                                if (sel) colors.text else colors.border2, CircleShape)
                            .clickable { draft.color = css })
                    }
                }
            }
        }

        PanoCard(title = tr("Приборы")) {
            // пустой список приборов означает все приборы аккаунта
            Note(if (trackerIds.isEmpty()) tr("Ни один не отмечен: зона следит за ВСЕМИ приборами аккаунта.")
                else tr("Зона следит только за отмеченными."))
            if (devices.isEmpty()) Note(tr("Приборов в аккаунте нет"))
            // Each row is checked while the device id is in trackerIds, and toggling it adds or
            // removes that id.
            devices.forEach { d ->
                CheckRow(d.title, checked = d.id in trackerIds,
                    onChange = { on ->
                        if (on) trackerIds.add(d.id) else trackerIds.remove(d.id)
                    },
                    hint = d.plate.takeIf { it.isNotBlank() })
            }
        }

        PanoCard(title = tr("Оповещения")) {
            ToggleRow(tr("Въезд в зону"), notifyEnter, { notifyEnter = it })
            ToggleRow(tr("Выезд из зоны"), notifyExit, { notifyExit = it },
                hint = tr("считается, когда машина ушла на 50 м за границу: стоянка на границе не шлёт сотню сообщений"))
            // All four rows go through NumRow, which strips non-digits, so these strings are
            // either empty or digits only.
            NumRow(tr("Превышение скорости"), tr("км/ч внутри зоны"), speed) { speed = it }
            NumRow(tr("Долгая стоянка"), tr("минут внутри зоны"), stay) { stay = it }
            NumRow(tr("Долгое отсутствие"), tr("часов без визита"), absent) { absent = it }
            NumRow(tr("Пауза между оповещениями"), tr("минут"), cooldown) { cooldown = it }
            Note(tr("Пусто или 0: правило выключено. Оповещения уходят каналами аккаунта (Telegram, почта) с тихими часами и лимитом в час."))
        }

        // isActive is sent as is_active together with the rest of the form on save.
        ToggleRow(tr("Зона включена"), isActive, { isActive = it },
            hint = tr("выключенная не рисуется на карте мониторинга и не шлёт оповещений"))

        // Errors from validation or the API appear here, at the end of the scrolling panel.
        error?.let { Note(it, NoteKind.Err) }
    }
}

// Строка настройки: подпись и единица слева, узкое числовое поле справа.
@Composable
private fun NumRow(label: String, unit: String, value: String, onChange: (String) -> Unit) {
    val colors = Pano.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = colors.text, style = PanoType.body.copy(fontSize = PanoType.rowTitle.fontSize))
            Text(unit, color = colors.muted, style = PanoType.rowSub)
        }
        // Every edit is filtered to digits before it reaches the caller, so pasted "1 200" becomes
        // "1200". A digit string too long for Int still fails toIntOrNull at save time and is sent
        // as 0, or as 15 for the cooldown.
        PanoTextField(value = value,
            onValueChange = { v -> onChange(v.filter { it.isDigit() }) },
            keyboardType = KeyboardType.Number,
            placeholder = "0", modifier = Modifier.size(width = 88.dp, height = 44.dp))
    }
}

/**
 * For circles, the hint depends only on whether a centre exists. For other kinds, need is
 * GeoMath.minPoints(kind) minus the vertex count: with a minimum of 3 and one vertex, it asks for
 * 2 more. Once need reaches zero or below, polygons show their area and corridors their length.
 * Every non-circle message is wrapped in the shared dragging instruction.
 */
private fun drawHint(d: ZoneDraft): String {
    val n = d.points.size
    if (d.kind == "circle") {
        if (n == 0) return tr("Коснитесь карты: центр круга. Радиус тянется белой ручкой или задаётся числом.")
        return tr("Радиус {v} · {v2}. Центр и ручку можно тянуть, удерживая.",
            "v" to GeoMath.fmtDist(d.radiusM), "v2" to GeoMath.fmtArea(GeoMath.areaM2(d.kind, d.points, d.radiusM)))
    }
    val need = GeoMath.minPoints(d.kind) - n
    val head = when {
        n == 0 -> tr("Касайтесь карты: каждое касание ставит вершину.")
        need > 0 -> tr("Вершин {n}, ещё {need} до готовой фигуры.", "n" to n, "need" to need)
        else -> tr("Вершин {n} · {n2}.", "n" to n,
            "n2" to if (d.kind == "polygon") GeoMath.fmtArea(GeoMath.areaM2(d.kind, d.points, 0.0))
                else tr("длина {v}", "v" to GeoMath.fmtDist(GeoMath.perimeterM(d.kind, d.points, 0.0))))
    }
    return tr("{base} Вершину тянут, удерживая; серединка ребра по касанию становится вершиной.", "base" to head)
}
