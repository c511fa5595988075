/*
 * Renders the camera list from CamerasViewModel and keeps it current. One effect runs
 * refreshCameras, which refreshes at once and then every 15 seconds for as long as the screen
 * stays composed. Another hands TabEvents.reselect to CamerasScrollCollector, which scrolls to the
 * top only for "cameras". The list puts a warning for vm.loadError ahead of a spinner, an empty
 * state or one CameraRow per camera, keyed by id, with its status from vm.status. A delete tap
 * only stores the camera in confirm, and the ConfirmDialog drawn from that state calls vm.delete.
 * The small private classes are function objects that carry the values each list lambda needs.
 */
package com.dralelio.smartvision.ui.cameras

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * The account's cameras with their live status (from the dashboard), refreshed every 15 s. An
 * editor adds a camera («Камера», [onEdit] with -1), opens one to edit it, or deletes it after a
 * confirmation.
 */
@Composable
fun CamerasScreen(onEdit: (Long) -> Unit, vm: CamerasViewModel = viewModel()) {
    // Shared by the top bar, which reads the scroll position for its elevation, and by the
    // reselect collector, which scrolls it.
    val list = rememberLazyListState()
    // The camera waiting for the delete confirmation.
    val confirm = remember { mutableStateOf<Camera?>(null) }
    val me = vm.me
    // Keyed on vm, so the refresh loop starts once per view model and is cancelled when the screen
    // leaves composition.
    LaunchedEffect(vm) { refreshCameras(vm) }
    LaunchedEffect(list) { TabEvents.reselect.collect(CamerasScrollCollector(list)) }
    Column(Modifier.fillMaxSize()) {
        // The bar lifts once the first item is out of view or has scrolled more than 4 px.
        PanoTopBar(tr("Камеры"), large = true, elevated = list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 4) {
            // Only editors see the add button; it passes -1 instead of a camera id.
            if (me.canEdit) PanoButton(tr("Камера"), { onEdit(-1) }, small = true, icon = PanoIcons.plus)
        }
        LazyColumn(
            Modifier.fillMaxSize(), list,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Added ahead of the when, so the warning can stand above the spinner, the empty state
            // or the rows alike.
            vm.loadError?.let { err -> item(key = "err") { CameraWarnNote(err).invoke(this) } }
            val cams = vm.cameras
            when {
                // Loaded is checked before emptiness, so a list that has not yet loaded shows the
                // spinner rather than «Камер нет».
                !vm.loaded -> item(key = "loading", content = camerasLoadingItem)
                cams.isEmpty() -> item(key = "empty") { CamerasEmptyState(me).invoke(this) }
                else -> {
                    // Maps a position to that camera's id. The ids must be unique, since
                    // LazyColumn rejects duplicate keys; the key is never null, so the !! below
                    // holds.
                    val key = CamerasItemKeyAt({ (it as Camera).id }, cams)
                    // Every row gets a null content type, so all camera rows share one type.
                    items(cams.size, { key(it)!! }, CamerasItemContentTypeAt(CamerasItemNullContentType, cams)) { i ->
                        val cam = cams[i]
                        // The status is null when vm.status has no entry for this id; the row then
                        // gets a muted dot and no status badge.
                        CameraRow(cam, vm.status[cam.id], me.canEdit, CameraEditClick(onEdit, cam), CameraConfirmClick(cam, confirm))
                    }
                }
            }
        }
    }
    // The dialog stays up while confirm holds a camera; dismissing it clears the state.
    confirm.value?.let { cam ->
        ConfirmDialog(
            tr("Удалить камеру?"), tr("Камера «{name}» будет удалена.", "name" to cam.title), tr("Удалить"),
            onConfirm = { vm.delete(cam.id) }, onDismiss = { confirm.value = null }, destructive = true,
        )
    }
}

// One camera: status dot and word, name, location and RTSP address; an editor's row opens the
// editor and has a delete button.
@Composable
private fun CameraRow(cam: Camera, status: String?, canEdit: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    val c = Pano.colors
    // For non-editors the click is disabled, so tapping a row does nothing.
    PanoCard(Modifier.clickable(enabled = canEdit, onClick = onEdit), compact = true) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any status other than "up" or "down", null included, gives the muted dot.
            StatusDot(when (status) { "up" -> c.green; "down" -> c.red; else -> c.muted }, glow = c.dotGlow)
            Column(Modifier.weight(1f)) {
                Text(cam.title, color = c.text, style = PanoType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (cam.location.isNotBlank()) Text(cam.location, color = c.muted, style = PanoType.rowSub, maxLines = 1)
            }
            // Other statuses get no badge, only the dot.
            when (status) {
                "up" -> PanoBadge(tr("в сети"), Tone.Green)
                "down" -> PanoBadge(tr("нет сигнала"), Tone.Red)
            }
            // Independent of the status, so a switched-off camera can show both badges.
            if (!cam.isActive) PanoBadge(tr("выключена"))
            if (canEdit) PanoIconButton(PanoIcons.trash, tr("Удалить"), onDelete, tint = c.red, size = 32.dp, iconSize = 18.dp)
        }
        // The address line is left out when it is blank.
        if (cam.rtspUrl.isNotBlank()) {
            Text(cam.rtspUrl, color = c.muted, style = PanoType.mono11, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Carries the error text into the list item.
 */
private class CameraWarnNote(
    val text: String,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Note(text, NoteKind.Warn)
    }
}

/**
 * The hint depends on the role: editors are told how to add a camera.
 */
private class CamerasEmptyState(
    val me: Me,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        EmptyState(
            tr("Камер нет"),
            if (me.canEdit) tr("Нажмите «Камера», чтобы добавить.") else tr("В вашем аккаунте нет камер."),
            PanoIcons.cam,
        )
    }
}

// List item shown while the cameras are loading
internal val camerasLoadingItem: @Composable LazyItemScope.() -> Unit = {
    PanoSpinner(tr("Загрузка камер"))
}

private class CameraEditClick(
    val onEdit: (Long) -> Unit,
    val cam: Camera,
) : () -> Unit {
    /**
     * Passes this row's camera id to the screen's onEdit.
     */
    override fun invoke() = onEdit(cam.id)
}

private class CameraConfirmClick(
    val cam: Camera,
    val confirmState: MutableState<Camera?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the camera; CamerasScreen sees the state change and shows the dialog.
        confirmState.value = cam
    }
}

private class CamerasItemKeyAt(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * LazyColumn asks only for indices below the count it was given, cams.size, so items[index]
     * stays in range.
     */
    override fun invoke(index: Int) = key(items[index])
}

private class CamerasItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

private object CamerasItemNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item.
     */
    override fun invoke(item: Any?) = null
}

private class CamerasScrollCollector(val list: LazyListState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Other tabs' reselect events are ignored.
        if (value == "cameras") list.animateScrollToItem(0)
    }
}

/** Обновляет список сразу, затем каждые 15 секунд. */
internal suspend fun refreshCameras(model: CamerasViewModel) {
    // The first refresh comes before any delay, so the list loads as soon as the screen appears.
    model.refresh()
    // The loop has no exit of its own. It ends only when the calling coroutine is cancelled, which
    // delay observes.
    while (true) {
        delay(15_000)
        model.refresh()
    }
}
