/*
 * Drives one post's card from a GateCardViewModel. It binds the model to gateId and loads the
 * card, runs resume, a live poll every LIVE_MS and pause only while the screen's lifecycle is at
 * least STARTED, and loads data for whichever tab is chosen. The list shows a warning for
 * loadError, a spinner until the card arrives, then the head, the tab switch and only the chosen
 * tab's items. CardHead draws videos from vm.players, the barrier button and the mode; CamVideo
 * draws one camera.
 */
package com.dralelio.smartvision.ui.gate

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.util.UnstableApi
import com.dralelio.smartvision.data.api.GateCam
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import com.dralelio.smartvision.ui.video.CamPlayer
import com.dralelio.smartvision.ui.video.VideoSurface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often the card asks for passages newer than the last one it holds. */
private const val LIVE_MS = 5_000L

/**
 * The card of one post: up to two camera videos, the barrier button and the mode, then the tabs
 * Events, Passes and Settings. Live events and video run only while the card is on screen.
 */
@Composable
fun GateCardScreen(
    gateId: Long,
    onBack: () -> Unit,
    onCameraClick: (Long) -> Unit,
    vm: GateCardViewModel = viewModel(),
) {
    val owner = LocalLifecycleOwner.current
    val list = rememberLazyListState()
    // This is assigned on every composition, so the model always holds the current onBack for when
    // the post is deleted.
    vm.onDeleted = onBack
    // Keyed by gateId, bind runs before loadCard so the load targets the new post. A new id
    // repeats both; recompositions do not.
    LaunchedEffect(gateId) { vm.bind(gateId); vm.loadCard() }
    // repeatOnLifecycle runs the block each time the owner reaches STARTED and cancels it when the
    // owner falls below. The finally then calls pause, so each resume is paired with a pause. The
    // first poll comes 5 s after resume, not at once.
    LaunchedEffect(owner, gateId) {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.resume()
            try {
                while (true) { delay(LIVE_MS); vm.pollLive() }
            } finally {
                vm.pause()
            }
        }
    }
    // Each tab loads its own data when it is chosen.
    LaunchedEffect(gateId, vm.tab) {
        when (vm.tab) {
            GateTab.Passes -> vm.loadPasses()
            GateTab.Settings -> vm.loadCameraChoices()
            GateTab.Events -> Unit
        }
    }
    val card = vm.card

    Column(Modifier.fillMaxSize()) {
        // A blank address becomes null, so no subtitle line is drawn. The divider appears once the
        // first item has scrolled away or has moved more than 4 px.
        PanoTopBar(card?.row?.name.orEmpty(), card?.row?.address?.ifBlank { null }, onBack,
            elevated = list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 4)
        LazyColumn(Modifier.fillMaxSize(), list,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The warning sits above everything, the spinner included, so a failed first load
            // shows both.
            vm.loadError?.let { item { Note(it, NoteKind.Warn) } }
            if (card == null) {
                item { PanoSpinner() }
                // return@LazyColumn leaves the list builder early, so the head and tabs are
                // emitted only once the card exists.
                return@LazyColumn
            }
            item(key = "head") { CardHead(vm, card, onCameraClick) }
            // Each GateTab entry is paired with its title for the segmented switch. A pick writes
            // vm.tab, which recomposes the list and triggers that tab's load above.
            item(key = "tabs") { PanoSegmented(GateTab.entries.map { it to it.title }, vm.tab, { vm.tab = it }) }
            when (vm.tab) {
                GateTab.Events -> gateEventsItems(vm)
                GateTab.Passes -> gatePassesItems(vm)
                GateTab.Settings -> gateSettingsItems(vm)
            }
        }
    }
}

/** Videos, the barrier and the post's mode. */
@Composable
private fun CardHead(vm: GateCardViewModel, card: GateCard, onCameraClick: (Long) -> Unit) {
    val c = Pano.colors
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (card.cameras.isEmpty()) MissingCamera(tr("Камера не привязана"))
        // A camera with no entry in vm.players draws nothing. Players are looked up by cam.id, but
        // the tap passes cam.cameraId.
        card.cameras.forEach { cam ->
            vm.players[cam.id]?.let { CamVideo(it, cam) { onCameraClick(cam.cameraId) } }
        }
        // Only users who may edit get the barrier button and the mode switch; the mode line below
        // is shown to everyone.
        if (vm.me.canEdit) {
            // An opening writes a passage: ask for it now rather than at the next live poll.
            GateOpenButton(card.row.id, card.row.name, primary = true, onOpened = { scope.launch { vm.pollLive() } })
            // The switch is skipped when the post offers no modes. The current row.mode is
            // selected, and a pick goes to setMode.
            if (card.modes.isNotEmpty()) PanoSegmented(card.modes, card.row.mode, { vm.setMode(it) })
        }
        // modeNowTitle is preferred, with modeTitle as the fallback when it is blank. If both are
        // blank, no line is drawn.
        val now = card.row.modeNowTitle.ifBlank { card.row.modeTitle }
        if (now.isNotBlank()) Text(now, style = PanoType.small, color = c.muted)
    }
}

/** One camera's live video; a tap opens the camera full screen. */
@OptIn(UnstableApi::class)
@Composable
private fun CamVideo(player: CamPlayer, cam: GateCam, onClick: () -> Unit) {
    // A rounded 16:9 box with a black background, which shows until the video surface draws.
    Box(
        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))
            .background(Color.Black).clickable(onClick = onClick),
    ) {
        VideoSurface(player.player, false, Modifier.fillMaxSize())
        // Blank parts are dropped before joining, so a name with a blank direction shows just the
        // name with no separator.
        Text(
            listOf(cam.name, cam.directionTitle).filter { it.isNotBlank() }.joinToString(" · "),
            color = Color.White, style = PanoType.hudName,
            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
        )
    }
}
