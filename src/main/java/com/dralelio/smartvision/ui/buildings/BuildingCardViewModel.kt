/*
 * Holds the rooms, selected room and camera list of one building for a screen, loading them
 * through the inherited api and load helpers. Call bind with the building id before reload, since
 * every request uses the bound id. Room edits run inside act and then either reload everything or
 * swap a single room in place by id. Plan upload runs in its own coroutine, checks that the bytes
 * decode as an image and keeps the uploading flag true meanwhile.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.data.api.Building
import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.Room
import com.dralelio.smartvision.data.api.RoomMark
import com.dralelio.smartvision.data.api.cameras
import com.dralelio.smartvision.data.api.roomCreate
import com.dralelio.smartvision.data.api.roomDelete
import com.dralelio.smartvision.data.api.roomMarks
import com.dralelio.smartvision.data.api.roomPlanDelete
import com.dralelio.smartvision.data.api.roomPlanUpload
import com.dralelio.smartvision.data.api.roomUpdate
import com.dralelio.smartvision.data.api.rooms
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import com.dralelio.smartvision.ui.components.Toasts
import kotlinx.coroutines.launch

/** Комнаты и планы одного здания. id привязывается через [bind]. */
class BuildingCardViewModel : PanoViewModel() {
    var id: Long = 0L
        private set
    var building by mutableStateOf<Building?>(null)
        private set
    var rooms by mutableStateOf<List<Room>>(emptyList())
        private set
    /** Выбранная комната корпуса. */
    var roomId by mutableStateOf<Long?>(null)
    /** Список камер; грузится, только пока он пуст. */
    var cameras by mutableStateOf<List<Camera>>(emptyList())
        private set
    /** Корпуса/комнаты/камеры подгружены. */
    var loaded by mutableStateOf(false)
        private set
    var uploading by mutableStateOf(false)
        private set

    /** Привязать карточку к корпусу. */
    fun bind(buildingId: Long) {
        // Only the id changes here; nothing is fetched until reload runs.
        if (id != buildingId) {
            id = buildingId
        }
    }

    /**
     * Null when nothing is selected or the selected id is not in the current list.
     */
    val room: Room? get() = rooms.firstOrNull { it.id == roomId }

    suspend fun reload() {
        load { api.rooms(id) }?.let { (b, r) ->
            building = b; rooms = r
            // The selection is kept if that room still exists; otherwise the first room with a
            // plan wins, then the first room, then null for an empty list.
            if (r.none { it.id == roomId })
                roomId = (r.firstOrNull { it.hasPlan } ?: r.firstOrNull())?.id
        }
        // An empty camera list from the server is requested again on every reload.
        if (cameras.isEmpty()) load { api.cameras() }?.let { cameras = it }
        // Set even when the loads above return null.
        loaded = true
    }

    private fun replaceRoom(r: Room?) {
        if (r == null) return
        // A room whose id is not in the list is not added.
        rooms = rooms.map { if (it.id == r.id) r else it }
    }

    fun addRoom(name: String, floor: String) {
        act(tr("Помещение добавлено")) {
            // The new room is selected after reload so that reload's default choice does not
            // override it.
            val r = api.roomCreate(id, name, floor); reload(); r?.let { roomId = it.id }
        }
    }
    fun renameRoom(r: Room, name: String, floor: String) {
        act(tr("Сохранено")) {
            api.roomUpdate(r.id, name, floor); reload()
        }
    }
    fun deleteRoom(r: Room) {
        act(tr("Помещение удалено")) {
            // Clearing the selection first lets reload pick a default room.
            api.roomDelete(r.id); roomId = null; reload()
        }
    }
    fun saveMarks(r: Room, marks: List<RoomMark>) {
        act {
            // Оптимистично обновляем локально до ответа сервера.
            replaceRoom(r.copy(marks = marks))
            val updated = api.roomMarks(r.id, marks)
            // If the server returns null, the optimistic marks stay in place.
            replaceRoom(updated)
        }
    }
    fun deletePlan(r: Room) {
        act(tr("План снят")) {
            api.roomPlanDelete(r.id); reload()
        }
    }

    fun uploadPlan(r: Room, name: String, mime: String, bytes: ByteArray) {
        viewModelScope.launch {
            uploading = true
            try {
                // Decoding only the bounds reads the width and height without building a bitmap;
                // the width stays non-positive for undecodable bytes.
                val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                if (opts.outWidth <= 0)
                    throw IllegalArgumentException(tr("Это не картинка: нужен PNG, JPEG или WebP"))
                // The measured size is sent with the file, and only this room is replaced, without
                // a reload.
                replaceRoom(api.roomPlanUpload(r.id, name, mime, bytes, opts.outWidth, opts.outHeight))
                Toasts.ok(tr("План загружен"))
            } catch (e: Exception) {
                // The not-an-image message thrown above is shown here too.
                Toasts.error(e.message ?: tr("Не удалось загрузить план"))
            } finally { uploading = false }
        }
    }
}
