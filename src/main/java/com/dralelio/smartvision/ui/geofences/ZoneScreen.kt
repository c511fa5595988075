/*
 * Builds the detail screen for one geofence zone. Each time the screen resumes, it reloads the
 * zone by id and draws the zone's outline on an osmdroid map. It then shows the zone's properties,
 * alert rules and event journal. The loaded zone, device list and error live in remembered Compose
 * state. The MapView arrives through PanoMap's callback, and the outline is drawn only once both
 * the map and the zone exist. Users who may edit get edit and delete buttons. Delete opens a
 * confirm dialog whose API call runs in the screen's coroutine scope and navigates back on
 * success.
 */
package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.Zone
import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.data.api.geofenceDelete
import com.dralelio.smartvision.data.api.geofences
import com.dralelio.smartvision.data.api.live
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.theme.Pano
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView

/** Текст правил оповещений одной зоны для блока «Оповещения». */
fun zoneRules(z: Zone): String {
    // Each rule is added only when its flag is set or its threshold is above zero, so zero means
    // off. For example, notifyEnter true with notifySpeedKmh 90 and everything else off gives
    // "въезд, скорость > 90 км/ч" after translation.
    val rules = buildList {
        if (z.notifyEnter) add(tr("въезд"))
        if (z.notifyExit) add(tr("выезд"))
        if (z.notifySpeedKmh > 0) add(tr("скорость > {notifySpeedKmh} км/ч", "notifySpeedKmh" to z.notifySpeedKmh))
        if (z.notifyStayMin > 0) add(tr("стоянка > {notifyStayMin} мин", "notifyStayMin" to z.notifyStayMin))
        if (z.notifyAbsentHours > 0) add(tr("отсутствие > {notifyAbsentHours} ч", "notifyAbsentHours" to z.notifyAbsentHours))
    }
    // A zone with every rule off shows the translated word for "none" rather than an empty string.
    return if (rules.isEmpty()) tr("нет") else rules.joinToString(", ")
}

/**
 * Карточка зоны: геометрия на карте, сведения о зоне, правка и удаление,
 * журнал событий.
 */
@Composable
fun ZoneScreen(id: Long, onBack: () -> Unit, onEdit: (Long) -> Unit) {
    val app = LocalContext.current.applicationContext as DralelioApp
    val ctx = LocalContext.current
    val C = Pano.colors
    val scope = rememberCoroutineScope()
    // When app.boot or its me is null, both canEdit and isSuperuser checks below fail, so the edit
    // and delete buttons and the account row stay hidden.
    val me = app.boot?.me

    var zone by remember { mutableStateOf<Zone?>(null) }
    var devices by remember { mutableStateOf<List<TrackerDevice>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    var map by remember { mutableStateOf<MapView?>(null) }
    // The layer is kept across recompositions so later redraws reuse one layer on the map instead
    // of stacking new ones.
    var shape by remember { mutableStateOf<ZoneShapeLayer?>(null) }

    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, id) {
        // The block restarts on every resume and is cancelled when the screen leaves RESUMED, so
        // returning from the edit screen reloads the zone.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                // The whole zone list is fetched and searched locally; an id with no match leaves
                // zone null.
                zone = app.api.geofences().zones.firstOrNull { it.id == id }
                // Setting err hides the loading spinner, because the spinner shows only while both
                // zone and err are null.
                // A good load clears the note a failed one left.
                err = if (zone == null) tr("Зона не найдена: её могли удалить") else null
                // A failed device request falls back to an empty list without setting err, so only
                // the device names row degrades.
                devices = runCatching { app.api.live().devices }.getOrDefault(emptyList())
            } catch (e: ApiError) { err = e.message }
        }
    }

    // Контур рисуется, когда есть и карта, и зона; перерисовка при смене темы.
    LaunchedEffect(map, zone, C.isDark) {
        // The effect restarts whenever map or zone changes, so these early returns let drawing
        // happen on whichever of the two arrives last.
        val mv = map ?: return@LaunchedEffect
        val z = zone ?: return@LaunchedEffect
        val layer = shape ?: ZoneShapeLayer(mv, ctx).also { shape = it }
        // The last argument is true for an inactive zone, and the accent colour is read again on
        // each theme change.
        layer.show(z.kind, z.points, z.radiusM, z.widthM, z.color,
            C.accent.toArgb(), !z.isActive)
        // The map is refitted to the zone's bounds on every run of the effect, including after a
        // reload or a theme switch.
        mv.fitBox(zoneBounds(z.kind, z.points, z.radiusM))
    }

    Column(Modifier.fillMaxSize()) {
        PanoTopBar(
            zone?.name ?: tr("Геозона"),
            zone?.let { (KIND_TITLES[it.kind] ?: it.kind) +
                if (it.isActive) "" else tr(" · выключена") },
            onBack,
        )
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // Storing the MapView here is what triggers the drawing effect above.
            PanoMap(Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(12.dp))) { map = it }

            err?.let { Note(it, NoteKind.Err) }
            if (zone == null && err == null) {
                PanoSpinner(tr("Загрузка зоны"))
            }

            zone?.let { z ->
                PanoCard {
                    // Пустой выбор приборов = «все приборы аккаунта».
                    val names = z.trackerIds.mapNotNull { tid ->
                        devices.firstOrNull { it.id == tid }?.title
                    }
                    InfoRow(tr("Приборы"), when {
                        z.trackerIds.isEmpty() -> tr("все приборы аккаунта")
                        // The names list is empty when devices failed to load or no id matches a
                        // device. For example, three ids with no match give "3 выбранных".
                        names.joinToString(", ").isNotBlank() -> names.joinToString(", ")
                        else -> tr("{n} выбранных", "n" to z.trackerIds.size)
                    })
                    InfoRow(tr("Сейчас внутри"), z.insideCount.toString())
                    // Area and perimeter rows are hidden when their value is zero or less, and for
                    // a line the perimeter is labelled as length.
                    if (z.areaM2 > 0) InfoRow(tr("Площадь"), GeoMath.fmtArea(z.areaM2))
                    if (z.perimeterM > 0)
                        InfoRow(if (z.kind == "line") tr("Длина") else tr("Периметр"),
                            GeoMath.fmtDist(z.perimeterM))
                    if (z.kind == "line") InfoRow(tr("Ширина коридора"), GeoMath.fmtDist(z.widthM))
                    if (z.kind == "circle") InfoRow(tr("Радиус"), GeoMath.fmtDist(z.radiusM))
                    InfoRow(tr("Оповещения"), zoneRules(z))
                    InfoRow(tr("Пауза между оповещениями"),
                        tr("{cooldownMin} мин", "cooldownMin" to z.cooldownMin))
                    if (z.description.isNotBlank()) InfoRow(tr("Описание"), z.description)
                    // The account row appears only for a superuser and only when the zone carries
                    // a non-blank account.
                    if (z.account.isNotBlank() && me?.isSuperuser == true)
                        InfoRow(tr("Аккаунт"), z.account, null, false)
                }

                if (me?.canEdit == true) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PanoButton(tr("Изменить"), { onEdit(z.id) }, Modifier.weight(1f),
                            icon = PanoIcons.edit)
                        PanoButton(tr("Удалить"), { confirmDelete = true }, Modifier.weight(1f),
                            variant = BtnVariant.Danger)
                    }
                }

                PanoCard(title = tr("Журнал зоны")) {
                    // The journal is given only the zone id and loads its own data.
                    ZoneJournal(z.id)
                }
            }
        }
    }

    // The dialog can show only while a zone is loaded, because it needs the zone's id and name.
    if (confirmDelete) zone?.let { z ->
        ConfirmDialog(
            title = tr("Удалить зону"),
            body = tr("Удалить «{name}»? Журнал её событий уйдёт вместе с ней.", "name" to z.name),
            confirmLabel = tr("Удалить"), destructive = true,
            onConfirm = {
                scope.launch {
                    try {
                        // The toast and navigation run only after the delete call returns without
                        // throwing.
                        app.api.geofenceDelete(z.id)
                        Toasts.ok(tr("Зона удалена"))
                        onBack()
                    } catch (e: ApiError) {
                        // An ApiError without a message falls back to a generic translated failure
                        // text.
                        Toasts.error(e.message ?: tr("Не удалось"))
                    }
                }
            },
            onDismiss = { confirmDelete = false },
        )
    }
}
