/*
 * Draws the tracking section in Jetpack Compose over an osmdroid map. TrackingScreen keeps which
 * sheet or dialog is open in remembered MutableState holders and reads everything else from
 * TrackingViewModel. It stores the MapView in a remembered Layers holder when PanoMap reports it
 * ready, and TrackingMapLayers reads it from there. TrackingMapLayers rebuilds each overlay group
 * in its own LaunchedEffect, keyed on the view model field that group mirrors. It keeps the
 * overlays it adds in Layers, so the next run can remove exactly those. The selected device's card
 * is assembled from DevicePanel, Cells, WideCell and ExtraTelemetry. UptimeSheet draws per-device
 * connectivity bars, and dialog results go through small helpers that call the view model and
 * clear the state that opened the dialog.
 */
package com.dralelio.smartvision.ui.tracking

import android.graphics.drawable.Drawable
import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.data.api.TelemetryMeta
import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.data.api.ZoneShape
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trn
import com.dralelio.smartvision.ui.ageLabel
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.geofences.fitBox
import com.dralelio.smartvision.ui.geofences.zoneColor
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.map.dotIcon
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.objects.ObjectRules
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import com.dralelio.smartvision.ui.video.RecorderVideoSheet
import java.util.Locale
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

// Small state readers and writers used by the tracking screen, plus the handlers
// that pass dialog results on to the view model.

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Assigning to a MutableState that composition has read schedules recomposition of its readers,
 * which is how the sheets here open and close.
 */
fun writeFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * Used for the edit holder; readPendingDevice below has the same body and serves the delete and
 * video holders.
 */
private fun readSelectedDevice(state: MutableState<TrackerDevice?>): TrackerDevice? {
    return state.value
}

private fun writeSelectedDevice(state: MutableState<TrackerDevice?>, device: TrackerDevice?) {
    state.value = device
}

private fun readText(state: MutableState<String?>): String? {
    return state.value
}

private fun writeText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun readPendingDevice(state: MutableState<TrackerDevice?>): TrackerDevice? {
    return state.value
}

private fun writePendingDevice(state: MutableState<TrackerDevice?>, device: TrackerDevice?) {
    state.value = device
}

// Marks the uptime view as shown and loads uptime data with the default argument.
private fun onEnableUptime(model: TrackingViewModel, state: MutableState<Boolean>) {
    // The flag is set before the load is requested, so the sheet opens at once and shows its
    // spinner while vm.uptime is still null.
    writeFlag(state, true)
    model.loadUptime()
}

private fun onOpenVideo(
    device: TrackerDevice,
    state: MutableState<TrackerDevice?>
) {
    // Only records the device; the video sheet appears when TrackingScreen next reads this holder
    // and finds it non-null.
    writePendingDevice(state, device)
}

private fun onCreateConfirm(
    model: TrackingViewModel,
    state: MutableState<String?>,
    proto: String,
    ph: String,
    name: String,
    plate: String,
    note: String
) {
    // The sheet is not closed here: adding returns to null only when the view model invokes the
    // callback passed to create.
    model.create(proto, ph, name, plate, note) { writeText(state, null) }
}

private fun onUpdateConfirm(
    model: TrackingViewModel,
    device: TrackerDevice,
    state: MutableState<TrackerDevice?>,
    name: String,
    plate: String,
    note: String,
    active: Boolean
) {
    // The update carries the id of the device captured when the edit sheet opened. The edit holder
    // is cleared only from the view model's callback.
    model.update(device.id, name, plate, note, active) { writeSelectedDevice(state, null) }
}

private fun onDeleteConfirm(model: TrackingViewModel, device: TrackerDevice) {
    // Only the device id goes to the view model; this helper leaves the confirmDelete holder
    // unchanged.
    model.delete(device.id)
}

/**
 * The "Трекинг" section: the live map of the account's trackers over its zones, building pins and,
 * when switched on, the weigh stations; the selected device's panel with its route; the device
 * list, and the sheets that add, edit, delete, show video and show connectivity.
 */
@Composable
fun TrackingScreen(vm: TrackingViewModel = viewModel()) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val colors = Pano.colors
    val me = vm.me
    val boot = vm.boot
    // null: no add sheet; "" or a phone: the add sheet, prefilled with that phone.
    val adding = remember { mutableStateOf<String?>(null) }
    // True while the device list sheet is shown.
    val devicesOpen = remember { mutableStateOf(false) }
    // Device whose recorder video sheet is open, or null when none is.
    val video = remember { mutableStateOf<TrackerDevice?>(null) }
    // Device being edited; non-null opens TrackerEditSheet in update mode.
    val edit = remember { mutableStateOf<TrackerDevice?>(null) }
    // Device awaiting delete confirmation; non-null shows ConfirmDialog.
    val confirmDelete = remember { mutableStateOf<TrackerDevice?>(null) }
    val uptimeOpen = remember { mutableStateOf(false) }
    // Remembered so the overlay references survive recomposition. PanoMap's onReady and
    // TrackingMapLayers share it, and they are its only writers here.
    val layers = remember { Layers() }

    // Keyed on Unit, so init runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.init(ctx) }
    // Live positions are polled only while the screen is resumed.
    LaunchedEffect(owner) { owner.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.pollUntilCancelled() } }

    Column(Modifier.fillMaxSize()) {
        // The subtitle stays absent until the view model reports loaded, so the counts never show
        // for an empty snapshot.
        PanoTopBar(
            title = tr("Трекинг"),
            subtitle = if (vm.loaded) tr("{online} на связи · {n} всего",
                "online" to vm.snapshot.onlineCount, "n" to vm.snapshot.devices.size) else null,
        ) {
            // The tint mirrors vm.apvgk; the station layer itself changes in TrackingMapLayers,
            // whose effect is keyed on that flag.
            PanoIconButton(PanoIcons.scale, tr("Весовые станции АПВГК"), { vm.toggleApvgk(ctx) },
                tint = if (vm.apvgk) colors.accent else colors.muted)
            PanoIconButton(PanoIcons.signal, tr("Связь приборов"), { onEnableUptime(vm, uptimeOpen) })
            PanoIconButton(PanoIcons.list, tr("Приборы"), { writeFlag(devicesOpen, true) })
            // Receives the adding holder, so whatever it shows can open the add sheet by writing a
            // non-null value.
            TrackingRowActions(me, adding)
        }
        // weight(1f) gives the map box all the height left under the top bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            PanoMap(Modifier.fillMaxSize(), onReady = { m ->
                layers.map = m
                // A drag by the user ends following; moves the screen makes itself pass no touch.
                m.overlays.add(object : Overlay() {
                    // Only ACTION_MOVE counts, so a plain tap does not end following. Returning
                    // false leaves the event to the map, so the drag still pans it.
                    override fun onTouchEvent(event: MotionEvent, mapView: MapView): Boolean {
                        if (event.action == MotionEvent.ACTION_MOVE) vm.onUserPan()
                        return false
                    }
                })
            })
            // The card exists only while a device is selected; the close button in DevicePanel
            // calls vm.select(null) to hide it.
            vm.selected?.let { d ->
                PanoCard(Modifier.align(Alignment.BottomCenter).padding(8.dp)) {
                    // The height cap and scroll keep a long panel from covering the whole map.
                    Column(
                        Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The source label falls back to the raw protocol string when boot is
                        // missing or protocolTitle gives null.
                        DevicePanel(d, vm, boot?.protocolTitle(d.protocol) ?: d.protocol) { onOpenVideo(d, video) }
                    }
                }
            }
        }
    }
    // Placed outside the Column because it emits no layout, only effects that change the map's
    // overlays.
    TrackingMapLayers(vm, layers)

    if (readFlag(devicesOpen)) {
        PanoSheet(tr("Приборы"), { writeFlag(devicesOpen, false) }, scrollable = true) {
            // TrackingSheetContent returns a function, which is applied here to the sheet's
            // receiver scope.
            TrackingSheetContent(vm, me, colors, adding, boot, devicesOpen, video, edit, confirmDelete)(this)
        }
    }
    // A null device puts the sheet in create mode, so onUpdate is a no-op; the string held in
    // adding is passed as the initial phone.
    readText(adding)?.let { phone ->
        TrackerEditSheet(
            null, phone, boot?.protocols.orEmpty(), boot?.idLength.orEmpty(), { writeText(adding, null) },
            onCreate = { protocol, ph, name, plate, note -> onCreateConfirm(vm, adding, protocol, ph, name, plate, note) },
            onUpdate = { _, _, _, _ -> },
        )
    }
    // Update mode: the device's own phone prefills the sheet, and onCreate is a no-op.
    readSelectedDevice(edit)?.let { d ->
        TrackerEditSheet(
            d, d.phone, boot?.protocols.orEmpty(), boot?.idLength.orEmpty(), { writeSelectedDevice(edit, null) },
            onCreate = { _, _, _, _, _ -> },
            onUpdate = { name, plate, note, active -> onUpdateConfirm(vm, d, edit, name, plate, note, active) },
        )
    }
    // Confirming deletes; the second callback is the only place that clears confirmDelete.
    readPendingDevice(confirmDelete)?.let { d ->
        ConfirmDialog(
            tr("Удалить прибор"), tr("Прибор «{title}»", "title" to d.title), tr("Удалить"),
            { onDeleteConfirm(vm, d) }, { writePendingDevice(confirmDelete, null) }, destructive = true,
        )
    }
    // The channel count falls back to 4 when boot is null.
    readPendingDevice(video)?.let { d ->
        RecorderVideoSheet(d.id, d.title, boot?.videoChannels ?: 4, d.online) { writePendingDevice(video, null) }
    }

    if (readFlag(uptimeOpen)) UptimeSheet(vm) { writeFlag(uptimeOpen, false) }
}

/**
 * Keeps the map's overlays in step with the view model: zones under everything, building pins,
 * weigh stations while their layer is on, the route of the selected device, and one marker per
 * device with a position. The first devices fit the view once; following recentres on each poll.
 */
@Composable
private fun TrackingMapLayers(vm: TrackingViewModel, layers: Layers) {
    val ctx = LocalContext.current
    val colors = Pano.colors
    // Until a map exists, the function returns before registering any effect; the effects start on
    // a later composition that finds the map set.
    val m = layers.map ?: return
    // Widths below are scaled by this density, e.g. 4 * 2.75 gives an 11 px route line.
    val density = ctx.resources.displayMetrics.density
    // The previous zone overlays are removed by identity before rebuilding. Zones that zoneOverlay
    // rejects are dropped by mapNotNullTo.
    LaunchedEffect(m, vm.zones) {
        m.overlays.removeAll(layers.zones)
        layers.zones.clear()
        vm.zones.mapNotNullTo(layers.zones) { zoneOverlay(m, it, colors.accent.toArgb(), density) }
        // Inserting at index 0 puts zones first in the overlay list, so they draw beneath the
        // route, pins and markers.
        m.overlays.addAll(0, layers.zones)
        m.invalidate()
    }
    LaunchedEffect(m, vm.buildings) {
        // All building pins share one purple 14-size dot; showPins replaces the whole layer each
        // time vm.buildings changes.
        showPins(m, layers.pins, vm.buildings.map { Triple(it.lat, it.lon, it.name) }, dotIcon(ctx, colors.purple, 14))
    }
    LaunchedEffect(m, vm.stations, vm.apvgk) {
        // With the layer off the list is empty, so showPins removes every station marker and adds
        // none.
        val shown = if (vm.apvgk) vm.stations.map { Triple(it.lat, it.lon, it.title) } else emptyList()
        showPins(m, layers.stations, shown, dotIcon(ctx, colors.amber, 14))
    }
    LaunchedEffect(m, vm.track) {
        // The old route is removed first, so at most one route overlay is ever on the map.
        layers.track?.let { m.overlays.remove(it) }
        // A null track, or one with fewer than two points, leaves layers.track null, so no line is
        // drawn.
        layers.track = vm.track?.points?.takeIf { it.size > 1 }?.let { pts ->
            Polyline(m).apply {
                setPoints(pts.map { GeoPoint(it.lat, it.lon) })
                outlinePaint.color = colors.accent.toArgb()
                outlinePaint.strokeWidth = 4 * density
            }
        }
        // The route goes right above the zones, under pins and markers.
        layers.track?.let { m.overlays.add(layers.zones.size, it) }
        m.invalidate()
    }
    // Re-runs on every new snapshot and on each follow toggle, which also covers recentring while
    // following.
    LaunchedEffect(m, vm.snapshot, vm.follow) {
        // Devices with no position get no marker and are treated as absent below.
        val devices = vm.snapshot.devices.filter { it.pos != null }
        val ids = devices.map { it.id }.toSet()
        // Markers whose device vanished or lost its position are removed both from the id map and
        // from the overlay list.
        layers.markers.keys.filter { it !in ids }.forEach { m.overlays.remove(layers.markers.remove(it)) }
        for (d in devices) {
            val p = d.pos!!
            // getOrPut reuses a device's marker, so each device has one overlay. A new marker is
            // appended to the end of the overlay list, above zones and the route.
            val marker = layers.markers.getOrPut(d.id) {
                Marker(m).apply {
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // The listener captures the id when the marker is created. Returning true
                    // marks the click handled.
                    setOnMarkerClickListener { _, _ -> vm.select(d.id); true }
                    m.overlays.add(this)
                }
            }
            marker.position = GeoPoint(p.lat, p.lon)
            marker.title = d.title
            // The same colours as the device row's dot.
            marker.icon = dotIcon(ctx, when {
                p.alarms.isNotEmpty() -> colors.red
                d.online -> colors.green
                else -> colors.muted
            })
        }
        // layers.centered makes the fit happen once for the life of this Layers holder; later
        // snapshots never refit.
        if (!layers.centered && devices.isNotEmpty()) {
            layers.centered = true
            // osmdroid's BoundingBox takes north, east, south, west. Devices at (55.7, 37.6) and
            // (55.8, 37.4) give north 55.8, east 37.6, south 55.7, west 37.4.
            m.fitBox(BoundingBox(devices.maxOf { it.pos!!.lat }, devices.maxOf { it.pos!!.lon },
                devices.minOf { it.pos!!.lat }, devices.minOf { it.pos!!.lon }), 15.0)
        }
        // setCenter moves the view without changing zoom. Nothing happens if the selected device
        // has no position.
        if (vm.follow) vm.selected?.pos?.let { m.controller.setCenter(GeoPoint(it.lat, it.lon)) }
        m.invalidate()
    }
}

/** A zone drawn as the geofences section draws it: a circle, a corridor line or a polygon. */
private fun zoneOverlay(m: MapView, z: ZoneShape, fallback: Int, density: Float): Overlay? {
    // Each point pair is read as (lat, lon).
    val pts = z.points.map { GeoPoint(it.first, it.second) }
    val color = zoneColor(z.color, fallback)
    // A missing radius counts as 0, which disqualifies the circle branch.
    val radius = z.radiusM ?: 0.0
    // First match wins. A circle needs a centre and a positive radius, and a line needs two
    // points. Any other zone with three or more points becomes a polygon. So a "circle" with no
    // radius but four points is drawn as a polygon, and a one-point "line" returns null.
    val shape = when {
        z.kind == "circle" && pts.isNotEmpty() && radius > 0 -> Polygon(m).apply { points = Polygon.pointsAsCircle(pts[0], radius) }
        z.kind == "line" && pts.size > 1 -> Polyline(m).apply { setPoints(pts) }
        // Appending the first point closes the ring.
        pts.size > 2 -> Polygon(m).apply { points = pts + pts.first() }
        else -> return null
    }
    (shape as? Polygon)?.fillPaint?.color = (color and 0x00FFFFFF) or 0x2E000000
    shape.outlinePaint.color = color
    shape.outlinePaint.strokeWidth = 2 * density
    shape.title = z.name
    return shape
}

/** Replaces the markers of one pin layer with [pins] (lat, lon, title), all with [icon]. */
private fun showPins(m: MapView, layer: MutableList<Overlay>, pins: List<Triple<Double, Double, String>>, icon: Drawable) {
    // Removes the previous markers of this layer by identity; other layers' overlays are
    // untouched.
    m.overlays.removeAll(layer)
    layer.clear()
    pins.mapTo(layer) { (lat, lon, title) ->
        Marker(m).apply {
            position = GeoPoint(lat, lon)
            this.title = title
            this.icon = icon
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }
    }
    // Appended at the end of the overlay list, so a rebuilt pin layer draws above everything
    // already on the map, device markers included.
    m.overlays.addAll(layer)
    m.invalidate()
}

/**
 * Body of the selected-device card: a header with a close button, the catch-up warning, telemetry
 * cells or a no-position line, the action chips and, when history is on, the period chips and
 * track summary.
 */
@Composable
private fun DevicePanel(d: TrackerDevice, vm: TrackingViewModel, sourceLabel: String, onVideo: () -> Unit) {
    val colors = Pano.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // fill = false lets a short title keep its width. The Spacer below takes the remaining
        // space, so the close button stays at the right edge.
        Text(text = d.title, style = PanoType.sheetTitle, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        if (d.plate.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            PanoBadge(d.plate, Tone.Accent)
        }
        Spacer(Modifier.weight(1f))
        PanoIconButton(icon = PanoIcons.close, onClick = { vm.select(null) }, contentDescription = tr("Закрыть"))
    }

    val pos = d.pos
    if (d.catchup) Note(tr("Прибор выгружает историю из чёрного ящика: точки свежие, сам прибор в прошлом."), kind = NoteKind.Warn)
    if (pos == null) {
        Text(tr("Нет данных о положении"), style = PanoType.mono12, color = colors.muted)
    } else {
        if (pos.alarms.isNotEmpty())
            Text(tr("ТРЕВОГА: {v}", "v" to pos.alarms.joinToString(", ")), style = PanoType.mono12, color = colors.red)

        // Nine pairs, which Cells lays out as three full rows. Values the position lacks show the
        // not-available text.
        val cells = buildList {
            add(tr("Скорость") to tr("{v} км/ч", "v" to num(pos.speedKmh, 0)))
            // The course shows whole degrees followed by ObjectRules.compass's text for the same
            // value.
            add(tr("Курс") to (pos.course?.let { "${num(it, 0)}° ${ObjectRules.compass(it)}" } ?: tr("н/д")))
            add(tr("Высота") to (pos.altitudeM?.let { tr("{v} м", "v" to num(it, 0)) } ?: tr("н/д")))
            add(tr("Спутники") to (pos.satellites?.toString() ?: tr("н/д")))
            add("GSM" to (pos.rssi?.toString() ?: tr("н/д")))
            add(tr("Пробег") to (pos.mileageKm?.let { tr("{v} км", "v" to num(it, 1)) } ?: tr("н/д")))
            add(tr("Топливо") to (pos.fuelL?.let { tr("{v} л", "v" to num(it, 1)) } ?: tr("н/д")))
            // accOn is three-valued: true, false and null each have their own text.
            add(tr("Зажигание") to (when (pos.accOn) { true -> tr("ВКЛ"); false -> tr("ВЫКЛ"); else -> tr("н/д") }))
            add("GPS" to (if (pos.gpsValid) tr("ФИКС") else tr("НЕТ")))
        }
        Cells(cells)
        // Locale.US keeps a dot as the decimal separator whatever the device locale, e.g.
        // "55.75582, 37.61730".
        WideCell(tr("Координаты"), "%.5f, %.5f".format(Locale.US, pos.lat, pos.lon))
        WideCell(tr("Пакет"), "${ageLabel(d.ageSec)} · $sourceLabel")
        if (pos.deviceTime.isNotBlank()) WideCell(tr("Часы прибора"), pos.deviceTime)
        // Renders nothing unless the view model has meta and the position carries a non-empty
        // extra object.
        ExtraTelemetry(pos.extra, vm)
    }

    ChipRow {
        PanoChip(
            label = if (vm.follow) tr("Веду") else tr("Вести"),
            selected = vm.follow,
            onClick = { vm.toggleFollow() },
            leading = PanoIcons.target,
        )
        // Shown only for devices with video, and disabled while the device is offline.
        if (d.hasVideo) PanoChip(tr("Видео"), onClick = onVideo, leading = PanoIcons.video, enabled = d.online)
        PanoChip(tr("История"), vm.showHistory, { vm.toggleHistory() }, leading = PanoIcons.history)
    }

    if (vm.showHistory) {
        ChipRow {
            // Each pair's first value is sent to setTrackPeriod; a chip is selected when vm.period
            // equals it.
            PERIODS.forEach { (h, label) ->
                PanoChip(label, vm.period == h, { vm.setTrackPeriod(h) })
            }
        }
        // The count uses track.total rather than points.size, and trn picks one of three plural
        // forms from it. An empty point list shows the no-points text instead.
        vm.track?.let { track ->
            Text(
                if (track.points.isEmpty()) tr("За период точек нет")
                else trn(track.total,
                    "{n} точка · {km} км за период", "{n} точки · {km} км за период", "{n} точек · {km} км за период",
                    "km" to num(track.distanceKm, 1)),
                style = PanoType.mono11, color = colors.muted,
            )
        }
    }
}

/**
 * Period keys paired with their chip labels.
 */
private val PERIODS = listOf("1h" to "1 ч", "3h" to "3 ч", "8h" to "8 ч", "24h" to "24 ч", "72h" to "3 д")

// Lays out label/value pairs three per row; short rows are padded with empty weighted spacers.
@Composable
private fun Cells(items: List<Pair<String, String>>) {
    val palette = Pano.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(3) splits seven items into rows of 3, 3 and 1.
        for (row in items.chunked(3)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((label, value) in row) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Labels and values are held to one line, so a long value ends in an
                        // ellipsis rather than growing the row.
                        Text(
                            text = label.uppercase(),
                            color = palette.muted,
                            style = PanoType.cellLabel,
                            maxLines = 1,
                        )
                        Text(
                            text = value,
                            color = palette.text,
                            style = PanoType.cellValue,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // For a one-item row this adds two spacers, so the lone cell keeps a third of the
                // width instead of stretching.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun WideCell(label: String, value: String) {
    val palette = Pano.colors
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label.uppercase(),
            color = palette.muted,
            style = PanoType.cellLabel,
        )
        Text(
            text = value,
            color = palette.text,
            style = PanoType.cellValue,
        )
    }
}

// Extra telemetry section of the tracking screen: a toggle that lists the sensor
// values of the current telemetry, grouped by the group key of their labels.

@Composable
private fun ExtraTelemetry(extra: JSONObject?, model: TrackingViewModel) {
    val meta = model.meta ?: return
    if (extra == null || extra.length() == 0) return
    var open = remember { mutableStateOf(false) }
    val c = Pano.colors
    // The keys are copied into a list first, because JSONObject.keys() is a single-pass iterator.
    val keys = extra.keys().asSequence().toList()
    val rows =
        keys.mapNotNull { key ->
            val lab = meta.labels[key] ?: return@mapNotNull null
            val group = lab.getOrNull(0) ?: ""
            val label = lab.getOrNull(1) ?: key
            val unit = lab.getOrNull(2).orEmpty()
            val kind = lab.getOrNull(3).orEmpty()
            val v = extra.opt(key)
            // JSON null is skipped like a missing value.
            if (v == null || v == JSONObject.NULL) return@mapNotNull null
            val shown =
                when {
                    // A value of 12480 becomes 12.48 before num formats it with one decimal and
                    // the volt suffix.
                    kind == "mv" && v is Number ->
                        tr("{v} В", "v" to num(v.toDouble() / 1000.0, 1))
                    // Bit i of the value picks the i-th name in meta.bits[key]; null names are
                    // skipped. A value of 5 (binary 101) with names [a, b, c] gives "a, c". No set
                    // named bit gives the "no" text.
                    kind == "bits" && v is Number ->
                        (meta.bits[key] ?: emptyList()).withIndex()
                            .filter { it.value != null && ((v.toLong() shr it.index) and 1L) == 1L }
                            .joinToString(", ") { it.value!! }
                            .ifBlank { tr("нет") }
                    kind == "round1" && v is Number -> num(v.toDouble(), 1) + (if (unit.isBlank()) "" else " $unit")
                    kind == "round2" && v is Number -> num(v.toDouble(), 2) + (if (unit.isBlank()) "" else " $unit")
                    // Whole numbers get no decimals and others get two: 3.0 shows as 3, 3.25 as
                    // 3.25. A non-blank unit is appended after a space.
                    v is Number -> num(v.toDouble(), if (v.toDouble() % 1.0 == 0.0) 0 else 2) + (if (unit.isBlank()) "" else " $unit")
                    v is Boolean -> if (v) tr("да") else tr("нет")
                    v is String -> v
                    else -> return@mapNotNull null
                }
            Triple(group, label, shown)
        }
    // When every key was skipped, not even the toggle appears.
    if (rows.isEmpty()) return
    Text(
        if (open.value) tr("Скрыть показания датчиков") else tr("Показания датчиков ({n})", "n" to rows.size),
        modifier =
            Modifier.clickable {
                open.value = !open.value
            }.padding(vertical = 4.dp),
        color = c.accent,
        style = PanoType.buttonSmall,
    )
    if (open.value) {
        // Group keys without a title in meta.groups are shown as the key itself. groupBy keeps
        // groups in the order they first appear in rows.
        val groups = meta.groups.toMap()
        val grouped = rows.groupBy { it.first }
        for ((grp, list) in grouped) {
            Text(
                (groups[grp] ?: grp).uppercase(Locale.ROOT),
                color = c.muted,
                style = PanoType.label,
            )
            list.forEach { (_, lbl, shown) ->
                Row {
                    Text(
                        lbl,
                        modifier = Modifier.weight(1f),
                        color = c.muted,
                        style = PanoType.small,
                    )
                    Text(shown, color = c.text, style = PanoType.mono12)
                }
            }
        }
    }
}

/**
 * One device line in a list: status dot, title, a subline with model, plate and speed or age, and
 * the video, edit and delete buttons as the flags allow.
 */
@Composable
internal fun DeviceRow(
    d: TrackerDevice,
    model: String,
    canEdit: Boolean,
    showAccount: Boolean,
    onClick: () -> Unit,
    onVideo: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = Pano.colors
    val p = d.pos
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(c.card)
            .border(1.dp, c.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Red while alarms are active, otherwise green when online and muted when offline
        StatusDot(
            when {
                // isNullOrEmpty also covers a null alarm list here, unlike the isNotEmpty checks
                // in the panel and marker code.
                p != null && !p.alarms.isNullOrEmpty() -> c.red
                d.online -> c.green
                else -> c.muted
            },
            size = 9.dp,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                d.title,
                style = PanoType.rowTitle,
                color = c.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Speed counts as 0 when there is no position; it is shown only while online.
            val km = p?.speedKmh ?: 0.0
            val sub = buildString {
                append(model)
                if (d.plate.isNotBlank()) append(" · ${d.plate}")
                append(" · ")
                // Online rows show speed, e.g. "M · A123 · 42 km/h"; offline rows show the age of
                // the last packet instead.
                append(if (d.online) tr("{v} км/ч", "v" to num(km, 0)) else ageLabel(d.ageSec))
            }
            Text(sub, style = PanoType.mono11, color = c.muted, maxLines = 1)
            if (showAccount && d.account.isNotBlank()) {
                Text(d.account, style = PanoType.rowSub, color = c.muted)
            }
        }
        // The video button stays visible for offline devices but is disabled.
        if (d.hasVideo) {
            PanoIconButton(
                PanoIcons.video, tr("Видео прибора"), onVideo, enabled = d.online,
            )
        }
        // Edit and delete appear together or not at all.
        if (canEdit) {
            PanoIconButton(
                PanoIcons.edit, tr("Изменить прибор"), onEdit,
            )
            PanoIconButton(
                PanoIcons.trash, tr("Удалить прибор"), onDelete,
            )
        }
    }
}

/** Шторка «Связь приборов»: состояние связи и обрывы по каждому прибору. */
@Composable
private fun UptimeSheet(vm: TrackingViewModel, onDismiss: () -> Unit) {
    val c = Pano.colors

    PanoSheet(title = tr("Связь приборов"), onDismiss = onDismiss) {
        // UptimePeriodChips returns a function, which is applied here to the ChipRow scope.
        ChipRow { UptimePeriodChips(vm)(this) }

        val s = vm.uptime
        when {
            // A null uptime means no data has arrived yet, so the spinner shows; an empty device
            // list shows the empty state instead.
            s == null -> PanoSpinner(tr("Загрузка"))
            s.devices.isEmpty() ->
                EmptyState(tr("Приборов нет"), null, icon = PanoIcons.sat)
            else -> {
                s.devices.forEach { d ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(if (d.onlineNow) c.green else c.muted, size = 8.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(d.name, style = PanoType.rowTitle, color = c.text,
                                modifier = Modifier.weight(1f), maxLines = 1)
                            // A null percentage shows the not-available text rather than 0.
                            Text(
                                if (d.uptimePct == null) tr("н/д") else "${num(d.uptimePct, 1)} %",
                                style = PanoType.mono12, color = c.text
                            )
                        }
                        // Шкала: каждый бакет — зелёный/красный/серый.
                        Canvas(
                            modifier = Modifier.fillMaxWidth().height(12.dp)
                                .clip(RoundedCornerShape(3.dp))
                        ) {
                            // coerceAtLeast(1) avoids dividing by zero when there are no buckets;
                            // each bucket gets an equal slot of the width.
                            val n = d.online.size.coerceAtLeast(1)
                            val bw = size.width / n
                            d.online.forEachIndexed { i, v ->
                                val src = d.source.getOrNull(i)
                                // A "gap" source is drawn grey. A null or non-positive value is
                                // red, paler for source "p". Otherwise it is green with alpha base
                                // + v * 0.55, capped at 1. The base is 0.35 for "p" and 0.45
                                // otherwise. For example, v = 1 gives 1.0, and v = 0.5 with "p"
                                // gives 0.625.
                                val col = when {
                                    src == "gap" -> c.border2
                                    (v ?: 0.0) <= 0 -> c.red.copy(alpha = if (src == "p") 0.35f else 0.8f)
                                    else -> c.green.copy(
                                        alpha = ((if (src == "p") 0.35f else 0.45f) +
                                            (v ?: 0.0).toFloat() * 0.55f).coerceAtMost(1f)
                                    )
                                }
                                // Each bar is half a pixel wider than its slot, so neighbouring
                                // bars overlap slightly.
                                drawRect(col, topLeft = Offset(i * bw, 0f),
                                    size = Size(bw + 0.5f, size.height))
                            }
                        }
                        // Integer division splits the longest gap: 5400 s gives 1 h and 30 min.
                        if (d.gaps > 0) {
                            Text(
                                tr("обрывов {gaps} · самый долгий {v} ч {v2} мин",
                                    "gaps" to d.gaps,
                                    "v" to (d.maxGapSec / 3600),
                                    "v2" to (d.maxGapSec % 3600 / 60)),
                                style = PanoType.rowSub, color = c.muted
                            )
                        }
                    }
                }
                // Shown once below the whole list.
                Note(tr("Бледные корзины: оценка по точкам до начала записи связи. Серые: мы не наблюдали, это не «прибор молчал»."))
            }
        }
    }
}
