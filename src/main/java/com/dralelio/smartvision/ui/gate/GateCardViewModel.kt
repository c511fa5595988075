/*
 * Holds the state for one gate card screen: the card, a live event list, an optional
 * server-filtered event list, passes, camera choices and up to two video players. bind switches to
 * a gate id and drops everything from the previous one. loadCard then fetches the card, and on
 * first load seeds the events and the live cursor. pollLive later prepends events past that
 * cursor. The paused flag, set by pause and resume, decides whether newly built players start, so
 * video stays stopped while paused even if the camera set changes.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.GateCam
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.GateEvent
import com.dralelio.smartvision.data.api.GatePass
import com.dralelio.smartvision.data.api.cameras
import com.dralelio.smartvision.data.api.gateCard
import com.dralelio.smartvision.data.api.gateEvents
import com.dralelio.smartvision.data.api.gateList
import com.dralelio.smartvision.data.api.gateLive
import com.dralelio.smartvision.data.api.gateMode
import com.dralelio.smartvision.data.api.gatePasses
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import com.dralelio.smartvision.ui.video.CamPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Карточка шлагбаума: видео камер, события, пропуска, настройки камер. */
class GateCardViewModel : PanoViewModel() {
    /**
     * Zero until the first bind; bind ignores the id it already holds, so rebinding the same gate
     * keeps its loaded state.
     */
    var id = 0L
        private set
    var onDeleted: (() -> Unit)? = null

    var card by mutableStateOf<GateCard?>(null); private set
    var tab by mutableStateOf(GateTab.Events)

    // Дела/журнал (живые события + фильтры)
    var events by mutableStateOf<List<GateEvent>>(emptyList()); private set
    var decision by mutableStateOf(""); var query by mutableStateOf("")
    var filtered by mutableStateOf<List<GateEvent>?>(null); private set
    var filteredTotal by mutableStateOf(0); private set
    /**
     * Cursor sent to gateLive: the highest event id seen so far, or 0 before the first card load.
     */
    private var lastId = 0L

    // Пропуска
    var passes by mutableStateOf<List<GatePass>?>(null); private set

    // Настройки: доступные камеры + распределение
    var accountCameras by mutableStateOf<List<Camera>>(emptyList()); private set
    /**
     * Union of camera ids attached to any gate returned by the "all" list, this gate included.
     */
    var boundCameraIds by mutableStateOf<Set<Long>>(emptySet()); private set

    // Видео: по плееру на камеру (до двух)
    var players by mutableStateOf<Map<Long, CamPlayer>>(emptyMap()); private set
    private var paused = false

    fun bind(gateId: Long) {
        if (id == gateId) return
        id = gateId
        // Another post: nothing of the previous one may stay (its events, cursor, video, passes).
        stopVideo(); card = null; events = emptyList(); lastId = 0L; passes = null; filtered = null
    }

    /// Карточка + события + плееры камер.
    suspend fun loadCard() {
        val c = load { api.gateCard(id) } ?: return
        // card is null only after bind or resetSession, so events and cursor are seeded once per
        // gate; later reloads leave the live list alone.
        val first = card == null
        card = c
        if (first) {
            events = c.events
            lastId = c.events.maxOfOrNull { it.id } ?: 0L
            startVideo(c.cameras)
        } else {
            // Players are rebuilt only when the set of the first two active cameras changes;
            // active cameras 5 and 7 against players {7, 5} cause no restart.
            val active = c.cameras.filter { it.isActive }.take(2).map { it.id }
            if (active.toSet() != players.keys) startVideo(c.cameras)
        }
    }

    /// Живой поток: новые события сверху. Ошибки проглатываются (опрос фоновый).
    suspend fun pollLive() {
        // A failed poll leaves lastId unchanged, so the next poll asks again from the same cursor.
        val live = try { api.gateLive(id, lastId) } catch (e: Exception) { return }
        if (live.rows.isEmpty()) return
        lastId = live.lastId
        // New rows go first and distinctBy keeps the first copy of an id, so the fresher row wins;
        // 3 new rows plus 120 held leave 120, dropping the oldest 3.
        events = (live.rows + events).distinctBy { it.id }.take(120)
    }

    /// Переподгрузить список дел с фильтрами (не больше 200).
    /// Без фильтров — список = живые события.
    private var filterJob: Job? = null

    fun reloadFiltered() {
        // A newer filter cancels the older request, so a slow older answer cannot overwrite it.
        filterJob?.cancel()
        // Cancelling before this check also stops a pending filtered load when the filters are
        // cleared.
        if (decision.isBlank() && query.isBlank()) { filtered = null; return }
        filterJob = viewModelScope.launch {
            val q = mutableMapOf("checkpoint" to id.toString(), "limit" to "200")
            if (decision.isNotBlank()) q["decision"] = decision
            if (query.isNotBlank()) q["q"] = query.trim()
            load { api.gateEvents(q) }?.let { (page, total) ->
                filtered = page; filteredTotal = total
            }
        }
    }

    suspend fun loadPasses() {
        // Captured before suspending; if bind switches gates meanwhile, the old gate's passes are
        // discarded.
        val gateId = id
        load { api.gatePasses(gateId) }?.let { if (gateId == id) passes = it }
    }

    /// Камеры аккаунта + распределение (камера → подключения шлагбаумов).
    suspend fun loadCameraChoices() {
        load { api.cameras() }?.let { accountCameras = it }
        load { api.gateList("all") }?.let { rows ->
            boundCameraIds = rows.flatMap { g -> g.cameras.map { it.cameraId } }.toSet()
        }
    }

    fun setMode(mode: String) = act(tr("Режим изменён")) {
        api.gateMode(id, mode); loadCard()
    }

    /// Обновить карточку и текущую вкладку.
    fun refreshAll() {
        viewModelScope.launch {
            loadCard()
            if (tab == GateTab.Passes) loadPasses()
            if (tab == GateTab.Settings) loadCameraChoices()
        }
    }

    // MARK: видео

    private fun startVideo(cams: List<GateCam>) {
        stopVideo()
        val ctx = app.applicationContext
        val created = LinkedHashMap<Long, CamPlayer>()
        // Only the first two active cameras, in list order, get players; the LinkedHashMap keeps
        // that order.
        for (cam in cams.filter { it.isActive }.take(2)) {
            val player = CamPlayer(
                ctx, viewModelScope, api.abs(cam.mp4), api.abs(cam.hls), api.authHeader(),
            )
            // While paused, players are built but not started; resume starts them.
            if (!paused) player.start()
            created[cam.id] = player
        }
        players = created
    }

    fun stopVideo() {
        players.values.forEach { it.release() }
        players = emptyMap()
    }

    fun pause() {
        paused = true
        players.values.forEach { it.stop() }
    }

    fun resume() {
        // Without a prior pause this does nothing, so running players are not started twice.
        if (!paused) return
        paused = false
        players.values.forEach { it.start() }
    }

    override fun resetSession() {
        super.resetSession()
        stopVideo(); card = null; events = emptyList(); passes = null; filtered = null
    }

    /**
     * Releases the players when the ViewModel is destroyed.
     */
    override fun onCleared() { stopVideo() }
}
