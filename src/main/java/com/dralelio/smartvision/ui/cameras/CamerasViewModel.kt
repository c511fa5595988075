/*
 * Keeps the camera list and per-camera status for the cameras screen and changes cameras through
 * the API. refresh reads cameras, then the dashboard, turning its camera entries into an
 * id-to-status map; delete and save run inside act with a translated message.
 */
package com.dralelio.smartvision.ui.cameras

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.cameras
import com.dralelio.smartvision.data.api.createCamera
import com.dralelio.smartvision.data.api.dashboard
import com.dralelio.smartvision.data.api.deleteCamera
import com.dralelio.smartvision.data.api.updateCamera
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel

class CamerasViewModel : PanoViewModel() {
    var cameras by mutableStateOf<List<Camera>>(emptyList()); private set
    var status by mutableStateOf<Map<Long, String?>>(emptyMap()); private set
    var loaded by mutableStateOf(false); private set

    /**
     * Clears all three fields with the base session, so the screen starts empty and unloaded.
     */
    override fun resetSession() { super.resetSession(); cameras = emptyList(); status = emptyMap(); loaded = false }

    suspend fun refresh() {
        // A null result from load keeps the previous value; loaded still becomes true.
        load { api.cameras() }?.let { cameras = it }
        load { api.dashboard() }?.let { status = it.cameras.associate { c -> c.id to c.status } }
        loaded = true
    }

    /**
     * Refresh follows the delete, so cameras and status are read again.
     */
    fun delete(id: Long) = act(tr("Камера удалена")) { api.deleteCamera(id); refresh() }

    // id < 0 → создание новой, иначе правка
    fun save(id: Long, name: String, location: String, rtsp: String, health: String, sla: Double, active: Boolean, done: () -> Unit) =
        act(if (id < 0) tr("Камера добавлена") else tr("Сохранено")) {
            // Creation sends no active flag; only an update passes it.
            if (id < 0) api.createCamera(name, location, rtsp, health, sla)
            else api.updateCamera(id, name, location, rtsp, health, sla, active)
            // done runs after the create or update call; no refresh happens here.
            done()
        }
}
