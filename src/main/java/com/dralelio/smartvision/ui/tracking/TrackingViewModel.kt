package com.dralelio.smartvision.ui.tracking

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope

import com.dralelio.smartvision.data.api.BuildingPin
import com.dralelio.smartvision.data.api.LiveSnapshot
import com.dralelio.smartvision.data.api.TelemetryMeta
import com.dralelio.smartvision.data.api.TrackData
import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.data.api.Uptime
import com.dralelio.smartvision.data.api.WeighStationPin
import com.dralelio.smartvision.data.api.ZoneShape
import com.dralelio.smartvision.data.api.buildingPins
import com.dralelio.smartvision.data.api.createTracker
import com.dralelio.smartvision.data.api.deleteTracker
import com.dralelio.smartvision.data.api.geofenceShapes
import com.dralelio.smartvision.data.api.live
import com.dralelio.smartvision.data.api.telemetryMeta
import com.dralelio.smartvision.data.api.track
import com.dralelio.smartvision.data.api.updateTracker
import com.dralelio.smartvision.data.api.uptime
import com.dralelio.smartvision.data.api.weighStations
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel

import kotlinx.coroutines.launch

/** Состояние трекинга: устройства, последний снимок, зоны и пины-здания
 *  загружаются с сервера один раз. */
class TrackingViewModel : PanoViewModel() {
    var snapshot by mutableStateOf(LiveSnapshot.EMPTY); private set
    var loaded by mutableStateOf(false); private set

    var selectedId by mutableStateOf<Long?>(null); private set
    var follow by mutableStateOf(false); private set
    /**
     * Null when nothing is selected or when the selected id is no longer in the latest snapshot.
     */
    val selected: TrackerDevice? get() = snapshot.devices.find { it.id == selectedId }

    // История маршрута — для выбранного устройства.
    var showHistory by mutableStateOf(false); private set
    var period by mutableStateOf("1h"); private set
    var track by mutableStateOf<TrackData?>(null); private set

    // Метаданные телеметрии.
    var meta by mutableStateOf<TelemetryMeta?>(null); private set

    var zones by mutableStateOf<List<ZoneShape>>(emptyList()); private set
    var buildings by mutableStateOf<List<BuildingPin>>(emptyList()); private set
    var stations by mutableStateOf<List<WeighStationPin>>(emptyList()); private set
    // Слой АПВГК (весовые станции); настройка хранится в SharedPreferences, по умолчанию ВЫКЛ.
    var apvgk by mutableStateOf(false); private set
    /** Сводка аптайма; загружается отдельно через loadUptime, не в poll. */
    var uptime by mutableStateOf<Uptime?>(null); private set
    var uptimePeriod by mutableStateOf("24h"); private set

    override fun resetSession() {
        super.resetSession()
        snapshot = LiveSnapshot.EMPTY; loaded = false; selectedId = null; track = null
        zones = emptyList(); buildings = emptyList(); stations = emptyList(); uptime = null
    }

    /** Статичные слои и телеметрия — загружаются, пока ещё не получены. */
    fun init(ctx: Context) {
        // File name and key must match those written in toggleApvgk.
        apvgk = ctx.getSharedPreferences("pano", Context.MODE_PRIVATE)
            .getBoolean("tk.apvgk", false)
        viewModelScope.launch {
            if (meta == null) meta = load { api.telemetryMeta() }
            // A layer is refetched on every init while its list is empty, including when the
            // server returned no items.
            if (zones.isEmpty()) load { api.geofenceShapes() }?.let { zones = it }
            if (buildings.isEmpty()) load { api.buildingPins() }?.let { buildings = it }
            // Stations load only while the layer is on; toggleApvgk fetches them when it is
            // switched on later.
            if (apvgk && stations.isEmpty()) load { api.weighStations() }?.let { stations = it }
        }
    }

    /** Полный снимок устройств. */
    suspend fun poll() {
        load { api.live() }?.let { snapshot = it }
        // Set even when the fetch yields null, so the screen stops waiting; the previous snapshot
        // is kept in that case.
        loaded = true
    }

    fun select(id: Long?) {
        selectedId = id
        follow = id != null   // «следить» по умолчанию
        // Any previous device's route is dropped at once, so it is never shown for the new
        // selection; it is refetched only while history is on.
        track = null; if (id != null && showHistory) loadTrack()
    }
    /** Тумблер следования за выбранным устройством. */
    fun toggleFollow() { follow = !follow }
    /** Пользователь таскает карту → следование снимается. */
    fun onUserPan() { if (follow) follow = false }
    fun toggleHistory() {
        showHistory = !showHistory
        if (showHistory) loadTrack() else track = null
    }
    fun setTrackPeriod(p: String) { period = p; loadTrack() }
    private fun loadTrack() {
        // Without a selection no request is made and track stays null.
        val id = selectedId ?: return
        // The id and period are captured when the request starts. A reply that comes after the
        // selection, the period or the history switch changed is dropped.
        val p = period
        viewModelScope.launch {
            load { api.track(id, p) }?.let { if (showHistory && selectedId == id && period == p) track = it }
        }
    }

    /** Переключатель слоя АПВГК; состояние сохраняется в настройках. */
    fun toggleApvgk(ctx: Context) {
        apvgk = !apvgk
        ctx.getSharedPreferences("pano", Context.MODE_PRIVATE)
            .edit().putBoolean("tk.apvgk", apvgk).apply()
        if (apvgk && stations.isEmpty()) viewModelScope.launch {
            load { api.weighStations() }?.let { stations = it }
        }
    }

    /**
     * Calling with no argument refreshes the last chosen period.
     */
    fun loadUptime(p: String = uptimePeriod) {
        uptimePeriod = p
        viewModelScope.launch { load { api.uptime(p) }?.let { uptime = it } }
    }

    // CRUD приборов: после успеха вызывает done и перечитывает снимок.
    fun create(protocol: String, phone: String, name: String, plate: String, note: String, done: () -> Unit) =
        act(tr("Прибор добавлен")) { api.createTracker(protocol, phone, name, plate, note); done(); poll() }

    /**
     * done runs before the snapshot is reread, so it does not wait for poll.
     */
    fun update(id: Long, name: String, plate: String, note: String, active: Boolean, done: () -> Unit) =
        act(tr("Сохранено")) { api.updateTracker(id, name, plate, note, active); done(); poll() }

    fun delete(id: Long) =
        act(tr("Прибор удалён")) {
            api.deleteTracker(id)
            // Clearing the selection first also turns follow off and drops the track of the
            // deleted device.
            if (selectedId == id) select(null)
            poll()
        }
}
