/*
 * Renders an object's card from ObjectCardViewModel. vm.bind runs on every composition.
 * pollObjectCard(vm) runs while the screen is STARTED, an ON_STOP observer pauses the video, and
 * disposing the screen stops it. Until vm.card exists, only a warning or a spinner shows. Then a
 * scrolling column stacks the video or recorder frame, the channel and period chips, the map, the
 * timeline and the equipment, all read from the same view model. ObjectCardMap adds one Polyline
 * and one Marker when the MapView is created and moves them in an effect. Saving the edit sheet
 * closes it and starts pollCardInBackground in the screen's scope.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.map.dotIcon
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.video.RecorderFrame
import com.dralelio.smartvision.ui.video.VideoSurface
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * The object card: the chosen camera or tracker channel playing on top, the history of the chosen
 * period (the map with the track, the state band whose cursor moves the map) and the equipment.
 * The card and its history are polled while the screen is started; video pauses while it is
 * stopped and ends when the card leaves.
 */
@Composable
fun ObjectCardScreen(
    objectId: Long,
    source: String?,
    onBack: () -> Unit,
    onCameraClick: (Long) -> Unit,
    vm: ObjectCardViewModel = viewModel(),
) {
    val c = Pano.colors
    // Called during composition, so it runs again on every recomposition with the current objectId
    // and source.
    vm.bind(objectId, source)
    val owner = LocalLifecycleOwner.current
    // Polling stops when the screen falls below STARTED and starts again when it comes back.
    LaunchedEffect(owner, vm) { owner.repeatOnLifecycle(Lifecycle.State.STARTED) { pollObjectCard(vm) } }
    // pollObjectCard resumes the video when polling starts again.
    DisposableEffect(owner, vm) {
        // Only ON_STOP is handled; other lifecycle events pass by.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_STOP) vm.pause() }
        owner.lifecycle.addObserver(observer)
        RemoveObserverOnDispose(owner, observer)
    }
    // Keyed only on vm, so the video is stopped when the card leaves composition, not when the app
    // merely stops.
    DisposableEffect(vm) { StopVideoOnDispose(vm) }
    // Set by the gear button; ObjectEditSheet shows while it is true.
    val editing = remember { mutableStateOf(false) }
    // Tied to this screen, so a background refresh launched here is cancelled if the card leaves.
    val scope = rememberCoroutineScope()
    val card = vm.card

    Column(Modifier.fillMaxSize().background(c.bg)) {
        // The subtitle joins kind and code with " · " and drops blank parts; while no card is
        // loaded it is null.
        PanoTopBar(
            card?.name ?: tr("Объект"),
            card?.let { listOf(it.kindTitle, it.code).filter(String::isNotBlank).joinToString(" · ") },
            onBack,
        ) {
            // The gear needs both a loaded card and edit rights.
            if (card != null && vm.me.canEdit) {
                PanoIconButton(PanoIcons.gear, tr("Изменить объект «{name}»", "name" to card.name), { editing.value = true })
            }
        }
        if (card == null) {
            // With no card yet, a load error replaces the spinner, and the early return skips the
            // body, so no map or video is built.
            vm.loadError?.let { Note(it, NoteKind.Warn, Modifier.padding(16.dp)) } ?: PanoSpinner()
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // One modifier for both players, so the camera and the recorder get the same 16:9
            // black box with rounded corners.
            val video = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color.Black)
            // The full-screen button appears only when the chosen source is a camera, and it opens
            // that camera's id.
            vm.cam?.let { cam ->
                Box(video) {
                    VideoSurface(cam.player, false, Modifier.fillMaxSize())
                    (vm.source as? ObjectRules.Source.Cam)?.let { s ->
                        PanoIconButton(
                            PanoIcons.full, tr("На весь экран"), { onCameraClick(s.id) },
                            Modifier.align(Alignment.TopEnd), tint = Color.White,
                        )
                    }
                }
            }
            vm.recorder?.let { RecorderFrame(it, video) }
            // Only trackers with video get channels. The count comes from boot, and it is 4 when
            // boot or its value is missing. With no tracker, or hasVideo false, it is 0.
            val channels = if (card.tracker?.hasVideo == true) vm.boot?.videoChannels ?: 4 else 0
            ChipRow { VideoChips(card, channels, vm, card.tracker) }
            Row(verticalAlignment = Alignment.CenterVertically) { with(ObjectCardPeriodsContent(vm.boot, vm)) { Content() } }
            ObjectCardMap(vm)
            with(ObjectCardTimelineContent(vm, vm.boot, c)) { Content() }
            ObjectCardEquipmentContent(card, vm.me, vm, editing)
        }
    }

    // Saving closes the sheet first, then refreshes the card without blocking the screen.
    if (editing.value && card != null) {
        ObjectEditSheet(card, { editing.value = false }) {
            editing.value = false
            scope.launch { pollCardInBackground(vm) }
        }
    }
}

/**
 * The map of the card: the period's track and a dot where the object was at the timeline's cursor,
 * or where it is now while no cursor is set. Nothing is drawn for an object with no place and no
 * track.
 */
@Composable
private fun ObjectCardMap(vm: ObjectCardViewModel) {
    val ctx = LocalContext.current
    val c = Pano.colors
    // Returns nothing without a card.
    val card = vm.card ?: return
    val pts = vm.track?.points.orEmpty()
    // The dot's place is picked in order: the track point nearest the cursor, then the tracker's
    // coordinates (each falling back to the card's own), then the last track point. If none is
    // found, no map is drawn. A cursor with an empty track falls through, since getOrNull gives
    // null.
    val at = vm.cursor?.let { t -> pts.getOrNull(ObjectRules.nearestIndex(pts.map { it.ts }, t)) }?.let { GeoPoint(it.lat, it.lon) }
        ?: (card.tracker?.lat ?: card.lat)?.let { la -> (card.tracker?.lon ?: card.lon)?.let { GeoPoint(la, it) } }
        ?: pts.lastOrNull()?.let { GeoPoint(it.lat, it.lon) }
        ?: return
    // Held as state, so the effect below starts only after onReady has stored the view.
    val map = remember { mutableStateOf<MapView?>(null) }
    // center and zoom set only the first view; later moves come from the effect.
    PanoMap(
        Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(10.dp)),
        center = at, zoom = 14.0,
        onReady = { mv ->
            mv.overlays.add(Polyline(mv).apply { outlinePaint.color = c.accent.toArgb() })
            mv.overlays.add(Marker(mv).apply { setAnchor(0.5f, 0.5f); icon = dotIcon(ctx, c.accent) })
            map.value = mv
        },
    )
    // Until onReady runs, there is nothing to update.
    val mv = map.value ?: return
    // Runs again whenever the points or the dot's place change, and reuses the overlays instead of
    // adding new ones.
    LaunchedEffect(mv, pts, at) {
        // first() relies on the Polyline and Marker that onReady added.
        mv.overlays.filterIsInstance<Polyline>().first().setPoints(pts.map { GeoPoint(it.lat, it.lon) })
        mv.overlays.filterIsInstance<Marker>().first().position = at
        // Recentring on every change moves the map back to the dot, even after the user has panned
        // it.
        mv.controller.setCenter(at)
        // Redraws the view with the new track and position.
        mv.invalidate()
    }
}
