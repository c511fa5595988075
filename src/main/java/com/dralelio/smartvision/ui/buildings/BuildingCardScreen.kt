/*
 * Shows one building's card: its details, its rooms, and each room's floor plan with marks that
 * tie cameras or captions to plan positions, plus a live preview of a chosen camera.
 * BuildingCardScreen reads everything from a BuildingCardViewModel keyed by building id and
 * reloads it each time the screen is resumed. Remembered flags in the screen decide which sheet or
 * dialog is drawn after the main column. Edits go through model calls, and marks are always saved
 * as a whole list through saveMarks. RoomPlan draws the selected room's plan and hands mark taps
 * back to the screen, and CameraSheet owns a video player that lives only as long as the sheet.
 */
package com.dralelio.smartvision.ui.buildings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.Room
import com.dralelio.smartvision.data.api.RoomMark
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.ImageLoad
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.components.rememberServerImage
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.video.CamPlayer
import com.dralelio.smartvision.ui.video.CamState
import com.dralelio.smartvision.ui.video.TestCard
import com.dralelio.smartvision.ui.video.VideoSurface
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Карточка здания: сведения о здании, помещения с планом и метками камер.
 */
@Composable
fun BuildingCardScreen(
    buildingId: Long,
    onBack: () -> Unit,
    onFullscreen: (cameraId: Long) -> Unit,
) {
    // The key gives each building its own view model instance, so opening another building does
    // not reuse this one's rooms or marks.
    val model: BuildingCardViewModel = viewModel(key = "bld-$buildingId")
    // bind runs on every recomposition with the same id, after the keyed lookup above.
    model.bind(buildingId)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = model.me
    val owner = LocalLifecycleOwner.current
    // repeatOnLifecycle starts reload each time the owner reaches RESUMED and cancels it when the
    // owner drops below that, so returning to the screen refreshes the data.
    LaunchedEffect(owner) {
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) { model.reload() }
    }

    var editing by remember { mutableStateOf(false) }
    var addingRoom by remember { mutableStateOf(false) }
    // These Room? fields hold the target of a pending rename, delete or plan removal; a non-null
    // value is what shows the matching sheet or dialog below.
    var editingRoom by remember { mutableStateOf<Room?>(null) }
    var deletingRoom by remember { mutableStateOf<Room?>(null) }
    var deletingPlan by remember { mutableStateOf<Room?>(null) }
    var addingMark by remember { mutableStateOf(false) }
    // Выбранная метка (по индексу в room.marks): открывает MarkSheet.
    var selectedMark by remember { mutableStateOf<Int?>(null) }
    var selectedCamera by remember { mutableStateOf<Camera?>(null) }
    // Placement mode is shared by RoomPlan's dragging and the tap routing. It is switched off when
    // another room is chosen and switched on right after a mark is added.
    var placing by remember { mutableStateOf(false) }

    // GetContent passes null when the picker is cancelled. The room is read when the result
    // arrives, not when the picker was launched, and nothing is uploaded if no room is selected by
    // then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val room = model.room
        // PlanUpload reads the file's name and type with the bytes and says why a file is refused.
        if (uri != null && room != null) scope.launch { PlanUpload(ctx, uri, model, room).run() }
    }

    // The top bar and info card use this snapshot of the building; a null building shows the
    // fallback title and hides the edit action.
    val b = model.building
    Column(Modifier.fillMaxSize()) {
        PanoTopBar(
            title = b?.name ?: tr("Здание"),
            subtitle = b?.address?.takeIf { it.isNotBlank() },
            onBack = onBack,
            actions = {
                if (me.canEdit && b != null)
                    PanoIconButton(PanoIcons.edit, tr("Изменить здание"), { editing = true })
            },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A load error is shown above everything else, so it stays visible even while the
            // spinner below is displayed.
            model.loadError?.let { Note(it, kind = NoteKind.Warn) }

            // Returning from the Column lambda stops only this scrolling column; the sheets and
            // dialogs after it are still composed.
            if (!model.loaded) { PanoSpinner(tr("Загрузка здания")); return@Column }

            if (b != null) {
                PanoCard {
                    InfoRow(tr("Адрес"), b.address.ifBlank { tr("не указан") })
                    // Coordinates are shown only when both lat and lon are present. Locale.US
                    // keeps a dot separator, so 55.7558 and 37.6173 become "55.75580, 37.61730".
                    InfoRow(
                        tr("Координаты"),
                        if (b.lat != null && b.lon != null)
                            String.format(Locale.US, "%.5f, %.5f", b.lat, b.lon)
                        else tr("нет"),
                    )
                    // precisionTitle returning null leaves the precision row out.
                    precisionTitle(b.precision)?.let { InfoRow(tr("Точность точки"), it) }
                    if (b.description.isNotBlank())
                        InfoRow(tr("Описание"), b.description, mono = false)
                }
            }

            PanoCard(title = tr("Помещения"), trailing = {
                if (me.canEdit)
                    PanoIconButton(PanoIcons.plus, tr("Добавить помещение"), { addingRoom = true })
            }) {
                val rooms = model.rooms
                val room = model.room
                if (rooms.isEmpty()) {
                    EmptyState(
                        tr("Здесь пока нет помещений"),
                        if (me.canEdit) tr("Добавьте помещение или зал, а затем прикрепите к нему свою камеру.") else null,
                        PanoIcons.grid,
                    )
                } else {
                    // Choosing a room also ends placement mode, so dragging does not carry over to
                    // the next room's plan.
                    PanoSelect(
                        options = rooms.map { it.id to it.name },
                        selected = room?.id,
                        onSelect = { id -> model.roomId = id; placing = false },
                    )
                    if (room != null) {
                        if (me.canEdit) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                PanoIconButton(PanoIcons.edit, tr("Переименовать помещение"), { editingRoom = room })
                                PanoIconButton(PanoIcons.trash, tr("Удалить помещение"), { deletingRoom = room })
                            }
                        }

                        // The tap handler receives an index into room.marks and decides what the
                        // tap opens.
                        RoomPlan(model, room, me.canEdit, placing, { placing = it }) { idx ->
                            // Касание метки с камерой открывает видео, остальное — редактор метки.
                            val mark = room.marks.getOrNull(idx)
                            // A camera id that is not in model.cameras gives null here, so such a
                            // mark is treated like a caption-only mark.
                            val cam = mark?.cameraId?.let { id -> model.cameras.firstOrNull { it.id == id } }
                            // Outside placement mode, a mark with a known camera opens the video
                            // preview. Otherwise editors get the mark editor and viewers get
                            // nothing.
                            if (cam != null && !placing) selectedCamera = cam
                            else if (me.canEdit) selectedMark = idx
                        }

                        if (me.canEdit) {
                            // With a plan, editors can add marks or remove the plan. Without one,
                            // the picker is limited to image MIME types.
                            if (room.hasPlan) {
                                PanoButton(tr("Добавить метку"), { addingMark = true }, small = true)
                                PanoButton(
                                    tr("Снять план"),
                                    { deletingPlan = room },
                                    variant = BtnVariant.Danger,
                                    small = true,
                                )
                            } else {
                                PanoButton(
                                    tr("Добавить план"),
                                    { picker.launch("image/*") },
                                    small = true,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    val building = model.building
    // onSave ignores the value it is given, closes the sheet and reloads the whole card from the
    // model.
    if (editing && building != null) {
        BuildingEditSheet(
            building = building,
            onDismiss = { editing = false },
            onSave = { _ -> editing = false; scope.launch { model.reload() } },
            onDeleted = { editing = false; onBack() },
        )
    }
    if (addingRoom) {
        RoomSheet(null, { addingRoom = false }, { name, floor -> model.addRoom(name, floor); addingRoom = false })
    }
    editingRoom?.let { room ->
        RoomSheet(room, { editingRoom = null },
            { name, floor -> model.renameRoom(room, name, floor); editingRoom = null })
    }
    // Confirming passes the room captured when delete was pressed, not the currently selected
    // room.
    deletingRoom?.let { room ->
        ConfirmDialog(
            tr("Удалить помещение"),
            tr("Удалить «{name}» вместе с планом и метками?", "name" to room.name),
            tr("Удалить"), onConfirm = { model.deleteRoom(room) },
            onDismiss = { deletingRoom = null }, destructive = true,
        )
    }
    deletingPlan?.let { room ->
        ConfirmDialog(
            tr("Снять план"),
            tr("Снять план «{name}»? Метки камер останутся без чертежа.", "name" to room.name),
            tr("Снять"), onConfirm = { model.deletePlan(room) },
            onDismiss = { deletingPlan = null }, destructive = true,
        )
    }
    // The sheets below use the currently selected room read from the model.
    val room = model.room
    // The new mark is appended to the room's existing marks and the whole list is saved. Placement
    // mode is then turned on so the mark, which starts at the plan centre, can be dragged into
    // place.
    if (addingMark && room != null) {
        AddMarkSheet(
            room = room,
            cameras = model.cameras,
            onDismiss = { addingMark = false },
            onAdd = { mark ->
                model.saveMarks(room, room.marks + mark)
                addingMark = false
                // Новая метка встаёт в центр плана: сразу включаем расстановку,
                // чтобы её перетащили на место.
                placing = true
                Toasts.show(tr("Метка встала в центр плана: перетащите её на место"))
            },
        )
    }
    // The selected index is resolved against the current room's marks on each composition. If
    // there are two marks and the index is 3, getOrNull gives null and the selection is cleared.
    selectedMark?.let { idx ->
        val cur = room?.marks?.getOrNull(idx)
        // Clearing here also covers the case where the selected room itself has become null.
        if (room == null || cur == null) {
            selectedMark = null
        } else {
            // Both actions build a full replacement list: save copies the mark at idx with the new
            // label, and delete drops only that index. Either way the list goes to saveMarks.
            MarkSheet(
                mark = cur,
                onDismiss = { selectedMark = null },
                onSave = { label ->
                    val next = room.marks.toMutableList()
                    next[idx] = cur.copy(label = label)
                    model.saveMarks(room, next)
                    selectedMark = null
                },
                onDelete = {
                    model.saveMarks(room, room.marks.filterIndexed { i, _ -> i != idx })
                    selectedMark = null
                },
            )
        }
    }
    // Going fullscreen clears the selection first, so the sheet and its player leave composition
    // before navigation.
    selectedCamera?.let { camera ->
        CameraSheet(
            camera = camera,
            onDismiss = { selectedCamera = null },
            onFullscreen = { selectedCamera = null; onFullscreen(camera.id) },
        )
    }
}

/**
 * 12 × 1024 × 1024 = 12,582,912 bytes; the empty-plan hint quotes the same 12 MB limit.
 */
internal const val PLAN_MAX_BYTES = 12 * 1024 * 1024

// ── карта помещения ──────────────────────────────────────────────────────

@Composable
internal fun RoomPlan(
    model: BuildingCardViewModel,
    room: Room,
    editable: Boolean,
    placing: Boolean,
    onPlacingChange: (Boolean) -> Unit,
    onMarkTap: (Int) -> Unit,
) {
    // Returning early for a room without a plan means no image load is started for it.
    if (!room.hasPlan) {
        EmptyState(
            tr("У помещения нет плана"),
            if (editable) tr("Загрузите картинку PNG, JPEG или WebP до 12 МБ: снимок схемы эвакуации тоже годится.") else null,
            PanoIcons.map,
        )
        return
    }
    val img = rememberServerImage(room.planUrl, 3072)
    // The plan image state has three cases: a spinner while loading, the failure message as a
    // warning, or the plan with its marks once the image is ready.
    when (img) {
        ImageLoad.Loading -> PanoSpinner(tr("Загрузка плана"))
        is ImageLoad.Failed -> Note(img.message, NoteKind.Warn)
        is ImageLoad.Ready -> {
            val bm = img.image
            val marks = room.marks
            // The camera title lookup returns null for ids not in model.cameras. Moved marks
            // arrive as a whole list and are saved immediately, which is why the hint says
            // positions save by themselves.
            PlanView(
                bm,
                marks,
                { id -> model.cameras.firstOrNull { it.id == id }?.title },
                placing,
                onMarkTap,
                { moved -> model.saveMarks(room, moved) },
            )
            Note(
                if (placing) tr("Расстановка: тяните метку пальцем, положение сохраняется само.")
                else tr("Щипок увеличивает план, двойное касание возвращает целиком. Касание камеры открывает видео."),
            )
            // The placement toggle appears only for editors, and only when there is at least one
            // mark to drag.
            if (editable && marks.isNotEmpty())
                ToggleRow(tr("Расставлять метки"), placing, onPlacingChange)
        }
    }
}

/**
 * Serves both adding (room is null) and editing a room; the fields are seeded from the room once,
 * when the sheet is first composed. Name and floor are trimmed on save, and the button stays
 * disabled while the name is blank.
 */
@Composable
private fun RoomSheet(room: Room?, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    var name by remember { mutableStateOf(room?.name ?: "") }
    var floor by remember { mutableStateOf(room?.floor ?: "") }
    PanoSheet(
        title = if (room == null) tr("Новое помещение") else tr("Помещение"),
        onDismiss = onDismiss,
        footer = {
            PanoButton(
                if (room == null) tr("Добавить") else tr("Сохранить"),
                { onSave(name.trim(), floor.trim()) },
                variant = BtnVariant.Primary,
                fullWidth = true,
                enabled = name.isNotBlank(),
            )
        },
    ) {
        FormLabel(tr("Название"))
        PanoTextField(name, { name = it }, placeholder = tr("Цех, склад, коридор"), autoFocus = true)
        FormLabel(tr("Этаж"))
        // Input longer than 20 characters, including pasted text, is cut to its first 20
        // characters.
        PanoTextField(
            floor, { floor = it.take(20) }, placeholder = "1",
            keyboardType = KeyboardType.Text, singleLine = true,
        )
    }
}

// ── метка на плане ───────────────────────────────────────────────────────

@Composable
private fun AddMarkSheet(
    room: Room,
    cameras: List<Camera>,
    onDismiss: () -> Unit,
    onAdd: (RoomMark) -> Unit,
) {
    // Each camera can appear only once per room. For marks with camera ids {5, null} and cameras 5
    // and 7, only camera 7 stays selectable.
    val used = room.marks.mapNotNull { it.cameraId }.toSet()
    val free = cameras.filter { it.id !in used }
    // The first free camera is preselected. When none is free the value is null, which means a
    // caption-only mark.
    var cam by remember { mutableStateOf(free.firstOrNull()?.id) }
    // The label is trimmed when added, and the add button needs either a camera or a non-blank
    // label.
    var label by remember { mutableStateOf("") }
    // Новая метка встаёт в центр плана (0.5, 0.5), дальше её перетаскивают.
    PanoSheet(
        tr("Новая метка"), onDismiss,
        footer = {
            PanoButton(
                tr("Добавить"),
                { onAdd(RoomMark(0L, cam, label.trim(), "", 0.5, 0.5, "")) },
                variant = BtnVariant.Primary, fullWidth = true,
                enabled = cam != null || label.isNotBlank(),
            )
        },
    ) {
        FormLabel(tr("Камера"))
        // The null entry at the top of the options lets the user make a caption-only mark even
        // when free cameras exist.
        PanoSelect(
            options = listOf<Pair<Long?, String>>(null to tr("Подпись без камеры")) + free.map { it.id to it.title },
            selected = cam, onSelect = { cam = it },
        )
        FormLabel(trp("метка", "Подпись"))
        PanoTextField(
            label, { label = it },
            placeholder = if (cam == null) tr("Выход, щит, сервер") else tr("Не обязательно"),
        )
        Note(tr("Поставить можно только свою камеру: через метку чужого видео не открыть."))
    }
}

/**
 * Edits only a mark's label; the camera and position are left as they are. Saving a blank label is
 * allowed only for a mark with a camera, so a caption-only mark cannot be left empty. Delete acts
 * at once, with no confirmation.
 */
@Composable
private fun MarkSheet(
    mark: RoomMark, onDismiss: () -> Unit,
    onSave: (String) -> Unit, onDelete: () -> Unit,
) {
    var label by remember { mutableStateOf(mark.label) }
    PanoSheet(
        tr("Метка"), onDismiss,
        footer = {
            PanoButton(tr("Сохранить"), { onSave(label.trim()) }, variant = BtnVariant.Primary, fullWidth = true,
                enabled = label.isNotBlank() || mark.cameraId != null)
        },
    ) {
        FormLabel(trp("метка", "Подпись"))
        PanoTextField(label, { label = it })
        PanoButton(tr("Убрать метку"), onDelete, variant = BtnVariant.Danger, small = true)
    }
}

// ── превью камеры ────────────────────────────────────────────────────────

@Composable
private fun CameraSheet(
    camera: Camera,
    onDismiss: () -> Unit,
    onFullscreen: () -> Unit,
) {
    val ctx = LocalContext.current
    // This cast requires the application class to be DralelioApp.
    val app = ctx.applicationContext as DralelioApp
    // This scope is cancelled when the sheet leaves composition, and it is handed to the player.
    val scope = rememberCoroutineScope()
    // Плеер пересоздаётся при смене камеры.
    val player = remember(camera.id) {
        // The player gets absolute MP4 and HLS URLs built by the app's API object, plus its auth
        // header.
        CamPlayer(app.applicationContext, scope, app.api.abs(camera.mp4), app.api.abs(camera.hls), app.api.authHeader())
    }
    // The player starts when created. It is released when the sheet leaves composition or the
    // camera changes, so neither the stream nor the player outlives the sheet.
    DisposableEffect(player) { player.start(); CameraPlayerDisposable(player) }

    PanoSheet(
        title = camera.title, onDismiss = onDismiss,
        footer = {
            PanoButton(tr("Во весь экран"), onFullscreen, icon = PanoIcons.full, fullWidth = true)
        },
    ) {
        // The video area has a fixed 16:9 frame with rounded corners and a black background behind
        // the video.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp)).background(Color.Black),
        ) {
            VideoSurface(player.player, false, Modifier.fillMaxSize())
            // The test card covers the video until the first frame arrives, and its text shows
            // whether the player is retrying or still connecting.
            if (!player.hasFrame)
                TestCard(if (player.state == CamState.Retry) tr("Жду поток") else tr("Подключение"))
        }
        // The camera location is shown only when it is not blank.
        val where = camera.location
        if (where.isNotBlank()) Note(where)
    }
}
