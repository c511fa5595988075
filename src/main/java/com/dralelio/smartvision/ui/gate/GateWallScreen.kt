/*
 * Builds the «Смарт КПП» wall from GateWallViewModel: the FILTERS chips, then one GateTile per
 * post, plus a sheet for adding a post. While the lifecycle is at least STARTED, pollGateWall(vm)
 * runs; the effect is keyed on vm.filter, so changing the filter restarts it. Reselect events from
 * TabEvents go to GateWallScrollCollector for the list state. Each tile runs a FrameFeed for up to
 * two active cameras, starting them STAGGER_MS apart by position, and shows the last passage,
 * today's counts and, for editors, the barrier button. Creating a post goes through vm.create, and
 * its callback opens the new post's card.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.gateWhen
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** Filter chips of the wall: the server's filter key and its label; "all" comes first. */
internal val FILTERS = listOf(
    "all" to tr("Все"),
    "ok" to tr("В работе"),
    "broken" to tr("Реле не отвечает"),
    "norelay" to tr("Без реле"),
    "off" to tr("Выключены"),
)

/** The «КПП» section: one tile per post under the filter chips, refreshed while it is shown. */
@Composable
fun GateWallScreen(onGateClick: (Long) -> Unit, vm: GateWallViewModel = viewModel()) {
    // Read for the top bar's elevation and handed to the reselect collector.
    val list = rememberLazyListState()
    // Polling follows this owner: it stops when the screen falls below STARTED, as in the
    // background, and starts again when it returns.
    val owner = LocalLifecycleOwner.current
    val me = vm.me
    // Kept with remember, so the open sheet survives recomposition but not recreation of the
    // activity.
    var creating by remember { mutableStateOf(false) }
    // A new filter restarts the loop, so its first poll goes out at once.
    LaunchedEffect(owner, vm.filter) { owner.repeatOnLifecycle(Lifecycle.State.STARTED) { pollGateWall(vm) } }
    // Keyed on Unit, so one collector serves the whole time the screen is composed.
    LaunchedEffect(Unit) { TabEvents.reselect.collect(GateWallScrollCollector(list)) }
    val rows = vm.rows

    Column(Modifier.fillMaxSize()) {
        PanoTopBar(tr("Смарт КПП"),
            elevated = list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 4,
            large = true, actions = {
            if (me.canEdit) {
                // Only editors can add a post; the button opens CreatePostSheet.
                PanoButton(tr("КПП"), { creating = true }, variant = BtnVariant.Tinted, small = true, icon = PanoIcons.plus)
            }
        })
        LazyColumn(Modifier.fillMaxSize(), list,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips item has a fixed key, so it keeps its identity at the top while the rows
            // below change.
            item(key = "chips") { with(GateWallChipItem(vm)) { Content() } }
            // An error row sits under the chips and above the spinner, empty state or tiles.
            vm.loadError?.let { item { with(GateWallNote(it)) { Content() } } }
            when {
                // Checked before emptiness, so no empty state shows before the first load arrives.
                !vm.loaded -> item(content = gateWallScreenLambda)
                // Receives both vm and me, so its wording can follow the role and the view model's
                // state.
                rows.isEmpty() -> item { with(GateWallEmptyState(vm, me)) { Content() } }
                else -> items(
                    rows.size,
                    key = GateWallKeyAt({ (it as GateRow).id }, rows),
                    contentType = GateWallContentTypeAt(GateWallNullContentType, rows),
                ) { with(GateWallItemContent(rows, me, onGateClick)) { Content(it) } }
            }
        }
    }

    // Closing the sheet clears creating, which removes the sheet from composition.
    if (creating) CreatePostSheet(vm, { creating = false }, onGateClick)
}

/** New post: name and address; the card of the new post opens once the server has it. */
@Composable
private fun CreatePostSheet(vm: GateWallViewModel, onClose: () -> Unit, onCreated: (Long) -> Unit) {
    // These fields are remembered inside the sheet, so each opening starts with empty fields.
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    PanoSheet(tr("Новый пост"), onClose, footer = {
        PanoButton(tr("Добавить"), {
            // Both fields are sent trimmed, and the address may be empty. The callback, run only
            // when vm.create hands back an id, closes the sheet before it opens the new post.
            vm.create(name.trim(), address.trim()) { id -> onClose(); onCreated(id) }
        }, enabled = name.isNotBlank(), fullWidth = true)
    }) {
        // The button stays disabled while the name is blank.
        FormLabel(tr("Название"))
        PanoTextField(name, { name = it }, autoFocus = true)
        FormLabel(tr("Адрес"))
        PanoTextField(address, { address = it }, placeholder = tr("Адрес или площадка"))
    }
}

/**
 * A post on the wall: state, live frames of up to two cameras, the last passage, today's counts,
 * and for editors the barrier button. A tap elsewhere opens the card.
 */
@Composable
fun GateTile(row: GateRow, canEdit: Boolean, onOpen: () -> Unit) {
    val c = Pano.colors
    // The clip comes before clickable, so the press ripple stays inside the rounded corners.
    PanoCard(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(row.name, style = PanoType.rowTitle, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Joins the address with the current mode title, falling back to modeTitle when
                // that is blank; blank parts are dropped. With no address and a blank
                // modeNowTitle, only modeTitle is shown.
                val sub = listOf(row.address, row.modeNowTitle.ifBlank { row.modeTitle }).filter { it.isNotBlank() }
                if (sub.isNotEmpty()) {
                    Text(sub.joinToString(" · "), style = PanoType.rowSub, color = c.muted, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
            }
            // stateBadge returns null for some states; those get no badge.
            stateBadge(row.state)?.let { (text, tone) -> PanoBadge(text, tone) }
        }
        // Only active cameras with a frame path count, and at most the first two in list order.
        val cams = row.cameras.filter { it.isActive && it.frame.isNotBlank() }.take(2)
        if (cams.isEmpty()) {
            // Also shown when cameras are bound but all are inactive or lack a frame.
            MissingCamera(tr("Камера не привязана"))
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tiles' feeds start apart, so a wall of posts does not ask for all frames at once.
                cams.forEachIndexed { i, cam -> LiveFrame(cam.frame, i * FrameRules.STAGGER_MS, Modifier.weight(1f)) }
            }
        }
        // The passage row appears only when the post has a last passage.
        row.last?.let { p ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlateSign(p.plate)
                Box(Modifier.weight(1f)) { PanoBadge(p.title, decisionTone(p.tone)) }
                // gateWhen receives both the timestamp and the server's text for it.
                Text(gateWhen(p.ts, p.whenText), style = PanoType.mono11, color = c.muted, maxLines = 1)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The counts are placed into the translated line by name.
            Text(tr("Сегодня {today} · отказов {denied}", "today" to row.today, "denied" to row.denied),
                style = PanoType.small, color = c.muted, modifier = Modifier.weight(1f))
            // Drawn as a secondary button; non-editors get no barrier control.
            if (canEdit) GateOpenButton(row.id, row.name, primary = false)
        }
    }
}

/** The newest still frame of one camera with a dot: grey while waiting, green when fresh, red when lost. */
@Composable
private fun LiveFrame(path: String, startDelayMs: Long, modifier: Modifier) {
    val c = Pano.colors
    // One feed per path: recomposition with the same path keeps the feed, while a new path makes a
    // fresh one.
    val feed = remember(path) { FrameFeed(path) }
    // Keyed on the feed, so a new path cancels the old loop and starts a new one. The second
    // camera waits 1 × STAGGER_MS before its first request.
    LaunchedEffect(feed) { feed.run(startDelayMs) }
    Box(modifier.aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(c.card2)) {
        // Until the first image arrives, the card2 background shows through.
        feed.image?.let { Image(it, tr("Живой кадр"), Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
            // Maps the feed status to a colour: green for Ok, red for Off, muted for Wait.
            StatusDot(when (feed.status) {
                FrameStatus.Ok -> c.green
                FrameStatus.Off -> c.red
                FrameStatus.Wait -> c.muted
            })
        }
    }
}
