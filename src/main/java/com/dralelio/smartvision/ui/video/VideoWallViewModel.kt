/*
 * Holds the video wall's active cameras, dashboard statuses and recorders, plus a pool of
 * CamPlayer instances keyed by camera id. refresh loads the three lists, releases players whose
 * camera is gone, then calls sync. player creates players lazily, and setVisible and setForeground
 * change the flags that sync applies. resetSession and onCleared release every pooled player.
 */
package com.dralelio.smartvision.ui.video

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.Recorder
import com.dralelio.smartvision.data.api.cameras
import com.dralelio.smartvision.data.api.dashboard
import com.dralelio.smartvision.data.api.recorders
import com.dralelio.smartvision.ui.PanoViewModel

/** Каталог камер + пул [CamPlayer]'ов текущей сессии. */
class VideoWallViewModel : PanoViewModel() {
    var cameras by mutableStateOf<List<Camera>>(emptyList())
        private set
    var status by mutableStateOf<Map<Long, String?>>(emptyMap()) // cameraId -> status
        private set
    var recorders by mutableStateOf<List<Recorder>>(emptyList())
        private set
    var loaded by mutableStateOf(false)
        private set

    private val players = HashMap<Long, CamPlayer>()
    private var visible: Set<Long> = emptySet()
    private var foreground = true

    override fun resetSession() {
        super.resetSession()
        players.values.forEach { it.release() }
        players.clear()
        cameras = emptyList(); status = emptyMap(); recorders = emptyList(); loaded = false
    }

    suspend fun refresh() {
        // A null result from load leaves the previous value in place.
        load { api.cameras() }?.let { list -> cameras = list.filter { it.isActive } }
        // If an id appears twice, associate keeps the last status.
        load { api.dashboard() }?.let { d -> status = d.cameras.associate { it.id to it.status } }
        load { api.recorders() }?.let { recorders = it }
        // Set even when some loads returned null.
        loaded = true
        // подчистить плееры удалённых камер
        val keep = cameras.map { it.id }.toSet()
        (players.keys - keep).forEach { players.remove(it)?.release() }
        sync()
    }

    /**
     * A cached player keeps the URLs and auth header it was built with until it is removed.
     */
    fun player(ctx: Context, cam: Camera): CamPlayer = players.getOrPut(cam.id) {
        CamPlayer(
            ctx.applicationContext, viewModelScope,
            api.abs(cam.mp4), api.abs(cam.hls), api.authHeader(),
        )
    }

    fun setVisible(ids: Set<Long>) { visible = ids; sync() }

    fun setForeground(on: Boolean) { foreground = on; sync() }

    private fun sync() {
        players.forEach { (id, p) ->
            if (foreground && id in visible) p.start() else if (p.state != CamState.Idle) p.stop()
        }
    }

    override fun onCleared() { players.values.forEach { it.release() }; players.clear() }
}
