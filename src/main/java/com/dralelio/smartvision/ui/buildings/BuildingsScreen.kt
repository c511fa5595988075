/*
 * Renders the buildings screen: a top bar with a count and a create button for editors, a map with
 * one dot per located building, and a lazy list of building cards. BuildingsScreen reads rows,
 * loaded, loadError, creating and me from BuildingsViewModel. It asks the model to reload each
 * time the screen is resumed, and it scrolls back to the top when the "buildings" tab is
 * reselected. Row taps, marker taps and a successful create all end in onOpen with a building id.
 * BuildingsMap keeps its own markers in a remembered list, so each rerun replaces them instead of
 * stacking new ones on top.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dralelio.smartvision.data.api.Building
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trn
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.geofences.fitBox
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.map.dotIcon
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Подпись точности адреса; для неизвестного значения null. */
internal fun precisionTitle(p: String): String? = when (p) {
    "street" -> tr("до улицы")
    "city" -> tr("до населённого пункта")
    "house" -> tr("до дома")
    "unknown" -> tr("неизвестна")
    else -> null
}

/**
 * The model defaults to the viewModel() instance of the current owner. Setting model.creating
 * opens the edit sheet at the bottom of this function.
 */
@Composable
fun BuildingsScreen(onOpen: (Long) -> Unit, model: BuildingsViewModel = viewModel()) {
    val list = rememberLazyListState()
    // me.canEdit decides whether the create button appears and which empty-state message is shown.
    val me = model.me
    val owner = LocalLifecycleOwner.current
    // Перезагружаем список при каждом возврате экрана в RESUMED.
    LaunchedEffect(owner) {
        // repeatOnLifecycle suspends until the owner is destroyed and reruns the block on every
        // entry to RESUMED. Keying the effect on owner restarts this loop if the lifecycle owner
        // changes.
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) { model.reload() }
    }
    LaunchedEffect(Unit) {
        // This collect never finishes on its own. Keying on Unit keeps a single collector for the
        // whole composition, and it ignores reselect events for other tabs.
        TabEvents.reselect.collect { if (it == "buildings") list.animateScrollToItem(0) }
    }
    Column(Modifier.fillMaxSize()) {
        // The count stays null until the first load finishes, so the subtitle is hidden rather
        // than showing zero buildings. trn picks one of three plural forms for rows.size.
        val count = if (model.loaded)
            trn(model.rows.size, "{n} здание", "{n} здания", "{n} зданий") else null
        // The bar gets elevation only after the first item, the map, has scrolled off the top.
        PanoTopBar(
            title = tr("Здания"), subtitle = count,
            elevated = list.firstVisibleItemIndex > 0,
        ) {
            if (me.canEdit) {
                PanoButton(tr("Здание"), onClick = { model.creating = true }, variant = BtnVariant.Tinted, small = true, icon = PanoIcons.plus)
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            state = list,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The map item is always emitted first, even while loading or when the list is empty,
            // in which case it shows no pins.
            item(key = "map") { BuildingsMap(model.rows, onOpen) }

            // The error note does not depend on loaded, so it can sit above the spinner or above
            // rows from an earlier load.
            model.loadError?.let { item(key = "err") { Note(it, NoteKind.Warn) } }

            // The empty state appears only after loading has finished with zero rows. Before that,
            // the spinner takes its place.
            if (!model.loaded) item(key = "load") { BuildingsSpinnerItem() }
            else if (model.rows.isEmpty()) {
                item(key = "empty") {
                    EmptyState(
                        title = tr("Зданий пока нет"),
                        message = if (me.canEdit)
                            tr("Здание это неподвижная точка на карте: площадка, склад, вышка. Внутри помещения с планами этажей и камерами.")
                        else
                            tr("Здания заводит владелец аккаунта."),
                        icon = PanoIcons.build,
                    )
                }
            }
            // Rows are keyed by id, so ids must be unique within the list. The Long keys cannot
            // collide with the String keys used for the map, error, spinner and empty items.
            items(model.rows, key = { it.id }) { b -> BuildingRow(b) { onOpen(b.id) } }
        }
    }

    // Passing building = null puts the sheet in create mode.
    if (model.creating) {
        BuildingEditSheet(
            building = null,
            onDismiss = { model.creating = false },
            onSave = { id ->
                model.creating = false
                if (id > 0) onOpen(id)   // новое здание сразу открываем
            },
        )
    }
}

/** Карта зданий с координатами: каждое здание точкой, тап по маркеру открывает здание. */
@Composable
private fun BuildingsMap(rows: List<Building>, onOpen: (Long) -> Unit) {
    val ctx = LocalContext.current
    val colors = Pano.colors
    // This stays null until PanoMap calls onReady, and the effect below does nothing until then.
    var map by remember { mutableStateOf<MapView?>(null) }
    // These are the markers this composable added, so they can be removed without touching other
    // overlays on the map.
    val pins = remember { mutableListOf<Marker>() }

    PanoMap(
        Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(12.dp)),
        onReady = { map = it },
    )
    // The effect reruns when the map becomes ready, when rows change, or when the dark flag flips,
    // which recolors the dots.
    LaunchedEffect(map, rows, colors.isDark) {
        val m = map ?: return@LaunchedEffect
        // Old pins are removed before new ones are added. Without this, every rerun would leave
        // duplicate markers behind.
        pins.forEach { m.overlays.remove(it) }; pins.clear()
        // A building missing either coordinate gets no pin, and the !! calls below depend on this
        // filter.
        val located = rows.filter { it.lat != null && it.lon != null }
        for (b in located) {
            val mk = Marker(m).apply {
                position = GeoPoint(b.lat!!, b.lon!!)
                title = b.name
                icon = dotIcon(ctx, if (b.isActive) colors.teal else colors.muted, sizeDp = 20, strokeDp = 3)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                // Returning true marks the tap as handled by this listener.
                setOnMarkerClickListener { _, _ -> onOpen(b.id); true }
            }
            m.overlays.add(mk); pins.add(mk)
        }
        // The map is redrawn so that removed and added markers show up right away.
        m.invalidate()
        if (located.isNotEmpty()) {
            val lats = located.map { it.lat!! }; val lons = located.map { it.lon!! }
            // The padding is in degrees and is added on every side. For a single building at
            // latitude 55.75, the box runs from 55.746 to 55.754 instead of having zero size.
            // maxZoom keeps the view from zooming in past 15.
            val pad = 0.004
            m.fitBox(BoundingBox(
                lats.max() + pad, lons.max() + pad, lats.min() - pad, lons.min() - pad), maxZoom = 15.0)
        }
    }
}

/**
 * Each card shows an icon, the name and a subtitle. An inactive building gets a muted icon, text
 * at 55% alpha and a hidden badge.
 */
@Composable
private fun BuildingRow(b: Building, onClick: () -> Unit) {
    val colors = Pano.colors
    PanoCard(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick), padded = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(PanoIcons.build, null, Modifier.size(22.dp), tint = if (b.isActive) colors.teal else colors.muted)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).alpha(if (b.isActive) 1f else 0.55f)) {
                Text(
                    b.name, color = colors.text, style = PanoType.objName,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The subtitle joins the address, or a placeholder when the address is blank, with
                // the room count only when it is above zero. For example, three rooms gives
                // "address · помещений 3", while zero rooms leaves just the address.
                Text(
                    listOfNotNull(
                        b.address.ifBlank { tr("адрес не указан") },
                        if (b.rooms > 0) tr("помещений {rooms}", "rooms" to b.rooms) else null,
                    ).joinToString(" · "),
                    color = colors.muted, style = PanoType.rowSub,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The badge is drawn outside the faded column, so it stays fully opaque.
            if (!b.isActive) PanoBadge(tr("скрыто"), Tone.Muted, Modifier.padding(end = 6.dp))
            Icon(PanoIcons.chev, null, Modifier.size(16.dp), tint = colors.muted)
        }
    }
}
