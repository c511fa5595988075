/*
 * Lists geofence zones under an overview map, with an event journal that opens in a sheet.
 * GeofencesScreen reads the zones, load state, load error and edit rights from GeofencesViewModel,
 * and reloads each time the lifecycle reaches RESUMED. It passes the same zone list to
 * ZonesOverview, which draws every shape and fits the map to their combined bounds, and to ZoneRow
 * cards whose subline comes from zoneSub. Row toggles go back through vm.toggle, while taps and
 * the Add button go to the caller's callbacks. ZoneJournal fetches up to 100 events once per zone
 * id and shows an error, spinner, empty state or list.
 */
package com.dralelio.smartvision.ui.geofences

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Zone
import com.dralelio.smartvision.data.api.ZoneEvent
import com.dralelio.smartvision.data.api.geofenceEvents
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trn
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.ddMMhhmm
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoSwitch
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.launch
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * "Геозоны" — list + overview map.
 *
 * Each row shows the zone's colour swatch beside the name, a subline
 * "kind · trackers · area", an active/inactive [PanoSwitch] for editors, and a
 * chevron. The top bar carries a history icon (journal), an "export GeoJSON"
 * icon that saves through [ActivityResultContracts.CreateDocument], and an
 * "Add" tinted button (editor only). Driven by [GeofencesViewModel].
 */

/**
 * "Геозоны" tab (Pano theme): [PanoTopBar] above a single scroll that carries
 * the overview map as its first item, then the load-error/spinner/empty state
 * and the zone cards. The journal overlays via [PanoSheet].
 */
@Composable
fun GeofencesScreen(
    onOpen: (zoneId: Long) -> Unit,
    onCreate: () -> Unit,
    vm: GeofencesViewModel = viewModel(),
) {
    val colors = Pano.colors
    val context = LocalContext.current
    // This scope belongs to the composition, so an export started after the file picker returns is
    // cancelled if the screen leaves composition before it ends.
    val saveScope = rememberCoroutineScope()

    /* Export the zones as GeoJSON to a document the user picks. */
    val saverZones = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/geo+json"),
    ) { uri -> if (uri != null) saveScope.launch { ZoneExporter(context, uri).export() } }
    // One list state serves three users: the LazyColumn, the top bar's elevation check and the
    // tab-reselect scroll below.
    val listState = rememberLazyListState()
    val me = vm.me
    // Held with remember, so the journal sheet stays open across recompositions but closes on a
    // configuration change.
    var journalOpen by remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current

    /* Refresh while the screen is resumed. */
    LaunchedEffect(owner) {
        // Runs vm.reload() each time the lifecycle reaches RESUMED and cancels the block when it
        // drops below that, so returning to the screen reloads zones.
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.reload() }
    }

    /* Re-tapping the active Зоны tab scrolls the list back to the top. */
    LaunchedEffect(Unit) {
        // This collect suspends for as long as the screen is composed, and reselect events for
        // other tabs are ignored.
        TabEvents.reselect.collect {
            if (it == "geofences") {
                listState.animateScrollToItem(0)
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The subtitle appears only after loading; trn gets the zone count with three wordings,
        // and the active-zone count fills {on}. The bar is elevated once the map item (index 0)
        // has scrolled out of view.
        PanoTopBar(
            title = tr("Геозоны"),
            subtitle = if (vm.loaded)
                trn(vm.zones.size, "{n} зона · включено {on}", "{n} зоны · включено {on}", "{n} зон · включено {on}", "on" to vm.zones.count { it.isActive })
            else null,
            elevated = listState.firstVisibleItemIndex > 0,
        ) {
            PanoIconButton(PanoIcons.history, tr("Журнал событий"), { journalOpen = true })
            // Suggests the file name geofences.geojson; if the picker is cancelled the uri is null
            // and no export runs.
            PanoIconButton(PanoIcons.doc, tr("Выгрузить в GeoJSON"), { saverZones.launch("geofences.geojson") })
            if (me.canEdit) {
                PanoButton(tr("Зона"), onCreate, variant = BtnVariant.Tinted, small = true, icon = PanoIcons.plus)
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The map is always the first item, even before loading ends, so it starts empty and
            // redraws when zones arrive.
            item(key = "map") {
                ZonesOverview(
                    zones = vm.zones,
                    onOpen = onOpen,
                )
            }
            // The error note does not replace the other items, so a load error can show together
            // with the spinner, the empty state or cached zone cards.
            vm.loadError?.let { e ->
                item(key = "err") {
                    Note(e, NoteKind.Warn)
                }
            }
            // The spinner shows until the first load finishes, and the empty state only after a
            // load that returned no zones; the items call below adds nothing for an empty list, so
            // these branches never duplicate rows.
            if (!vm.loaded) {
                item(key = "load") {
                    PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0437\u043e\u043d"))
                }
            } else if (vm.zones.isEmpty()) {
                item(key = "empty") {
                    EmptyState(
                        tr("Зон пока нет"),
                        if (me.canEdit) tr("Нарисуйте первую: площадку, коридор маршрута или круг вокруг точки.")
                        else tr("Зоны заводит владелец аккаунта."),
                        PanoIcons.zone,
                    )
                }
            }
            // Keys are zone ids, so each row's state follows its zone when the list reorders;
            // LazyColumn requires these keys to be unique.
            items(vm.zones, key = { it.id }) { z ->
                // A tap opens the zone by id, and the row's toggle value goes to vm.toggle.
                ZoneRow(z, me.canEdit, { onOpen(z.id) }, { vm.toggle(z, it) })
            }
        }
    }

    /* Zone event journal sheet. */
    if (journalOpen) {
        // Passing null asks the journal for events from all zones, so each line also names its
        // zone.
        PanoSheet(tr("Журнал зон"), { journalOpen = false }, true) {
            ZoneJournal(null)
        }
    }
}

/* ===== zone kind titles ===== */

val KIND_TITLES = mapOf("polygon" to tr("полигон"), "line" to tr("коридор"), "circle" to tr("круг"))

/* ===== overview map: все зоны ===== */

@Composable
private fun ZonesOverview(zones: List<Zone>, onOpen: (Long) -> Unit) {
    val context = LocalContext.current
    val colors = Pano.colors
    // The map is null until PanoMap reports it through onReady; setting it restarts the effect
    // below, which does nothing while it is still null.
    var map by remember { mutableStateOf<MapView?>(null) }
    /* Each zone's shape layer; kept so it can be torn down when
       the zone list changes rather than left behind on the map. */
    val overlays = remember { mutableListOf<ZoneShapeLayer>() }

    PanoMap(
        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)),
        onReady = { map = it },
    )

    val dark = colors.isDark
    // The effect reruns when the map becomes ready, when a new zone list arrives, or when the
    // theme switches between dark and light (the accent fallback colour may change). Old layers
    // are disposed first, so shapes never pile up on the map.
    LaunchedEffect(map, zones, dark) {
        val m = map ?: return@LaunchedEffect
        overlays.forEach { it.dispose() }
        overlays.clear()
        zones.forEach { z ->
            val ov = ZoneShapeLayer(mv = m, ctx = context)
            // Inactive zones are drawn faded, and the theme accent is passed as the fallback
            // colour for the zone's own hex value.
            ov.show(
                kind = z.kind, pts = z.points, radiusM = z.radiusM, widthM = z.widthM,
                colorHex = z.color, fallback = colors.accent.toArgb(),
                faded = !z.isActive, title = z.name,
            )
            overlays.add(ov)
        }
        // Zones for which zoneBounds returns null are drawn but left out of the fit; if every zone
        // is left out, the viewport stays as it was.
        val boxes = zones.mapNotNull { z -> zoneBounds(z.kind, z.points, z.radiusM) }
        if (boxes.isNotEmpty()) {
            // The union box takes the largest north and east edges and the smallest south and west
            // edges. For example, boxes N56/S55/E38/W37 and N60/S59/E31/W30 give north 60, east
            // 38, south 55, west 30, passed in osmdroid's north, east, south, west order.
            m.fitBox(
                BoundingBox(
                    boxes.maxOf { it.latNorth },
                    boxes.maxOf { it.lonEast },
                    boxes.minOf { it.latSouth },
                    boxes.minOf { it.lonWest },
                ),
                16.0,
            )
        }
    }
}

@Composable
private fun ZoneRow(
    zone: Zone, canEdit: Boolean,
    onClick: () -> Unit, onToggle: (Boolean) -> Unit,
) {
    val colors = Pano.colors
    PanoCard(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        compact = true,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            /* round colour swatch */
            Box(
                Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(Color(zoneColor(zone.color, colors.accent.toArgb())))
                    .border(1.dp, colors.border2, CircleShape),
            )
            Spacer(Modifier.width(10.dp))
            // An inactive zone dims only its name and subline to 0.55 alpha; the swatch, switch
            // and chevron stay at full opacity.
            Column(Modifier.weight(1f).alpha(if (zone.isActive) 1f else 0.55f)) {
                Text(zone.name, style = PanoType.objName, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(zoneSub(zone), style = PanoType.rowSub, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (canEdit) {
                // Only editors get the switch. The new value goes to onToggle, and the displayed
                // state comes from zone.isActive, so it changes only when the view model updates
                // the zone.
                PanoSwitch(zone.isActive, onToggle)
            }
            Icon(PanoIcons.chev, null, Modifier.padding(start = 6.dp).size(16.dp), tint = colors.muted)
        }
    }
}

/**
 * Builds the row subline from kind, tracker scope, inside count and size, joined with " · ". For
 * example, a polygon with trackerIds [4, 9], insideCount 0 and areaM2 0 gives "полигон · приборов
 * 2 · " followed by the formatted perimeter. An unknown kind appears as its raw string.
 */
fun zoneSub(z: Zone): String {
    val bits = mutableListOf(KIND_TITLES[z.kind] ?: z.kind)
    // An empty trackerIds list means the zone applies to all devices, not to none.
    bits += if (z.trackerIds.isEmpty()) tr("все приборы")
            else tr("приборов {n}", "n" to z.trackerIds.size)
    if (z.insideCount > 0) bits += tr("внутри {insideCount}", "insideCount" to z.insideCount)
    // Area is used when it is positive; otherwise the perimeter is shown, and a blank formatted
    // distance adds nothing.
    val area = if (z.areaM2 > 0.0) GeoMath.fmtArea(z.areaM2) else GeoMath.fmtDist(z.perimeterM).ifBlank { null }
    if (area != null) bits += area
    return bits.joinToString(" · ")
}

/* ===== zone journal (zoneId == null: all zones) ===== */

@Composable
fun ZoneJournal(zoneId: Long?) {
    val colors = Pano.colors
    // null means the fetch has not finished yet, which is kept apart from an empty list of events.
    var events by remember { mutableStateOf<List<ZoneEvent>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on zoneId, so the journal fetches again when the zone changes. A failure stores the
    // exception message, or a fallback text when the message is null.
    LaunchedEffect(zoneId) {
        try { events = DralelioApp.instance.api.geofenceEvents(zoneId, 100) }
        catch (e: Exception) { error = e.message ?: tr("Журнал не загрузился") }
    }
    when {
        // An error wins over every other state, even if events were loaded earlier.
        error != null -> Note(error!!, NoteKind.Err)
        events == null -> PanoSpinner(tr("Журнал"))
        events!!.isEmpty() -> EmptyState(
            tr("Событий нет"),
            tr("Въезды, выезды, превышения и стоянки появятся здесь."),
            PanoIcons.history,
        )
        else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows go straight into a Column with no lazy list, so all fetched events (at most
            // 100) are composed at once.
            events!!.forEach { e ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${e.kindTitle} · ${e.tracker.ifBlank { tr("прибор удалён") }}",
                            style = PanoType.rowTitle, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // The subline skips null parts. The zone name appears only in the
                        // all-zones journal, because a single zone's journal would repeat it.
                        // Speed is rounded to a whole number, for example 47.6 becomes 48.
                        Text(
                            listOfNotNull(
                                if (zoneId == null) e.geofence.ifBlank { null } else null,
                                e.speedKmh?.let { tr("{v} км/ч", "v" to Math.round(it)) },
                                e.detail.ifBlank { null },
                                if (e.notified) tr("отправлено") else null,
                            ).joinToString(" · "),
                            style = PanoType.rowSub, color = colors.muted, maxLines = 2, overflow = TextOverflow.Clip,
                        )
                    }
                    // The event timestamp is formatted by ddMMhhmm and shown on the right of the
                    // row.
                    Text(ddMMhhmm(e.ts), style = PanoType.mono11, color = colors.muted)
                }
            }
        }
    }
}

/** Default map centre. */
fun defaultCenter(): GeoPoint = GeoPoint(55.75, 37.62)
