/*
 * Backs the object card screen: bind stores the object id and a source hint, and pollCard loads
 * the card and, on its first successful load only, picks and starts a video source. loadHistory
 * fetches the timeline and, when a tracker exists, the track for the chosen period. play swaps
 * between a CamPlayer and a RecorderChannel. The paused flag decides whether a newly created
 * player starts at once. bind must run before polling, since every request uses id.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.data.api.ObjCard
import com.dralelio.smartvision.data.api.Timeline
import com.dralelio.smartvision.data.api.TrackData
import com.dralelio.smartvision.data.api.objectCard
import com.dralelio.smartvision.data.api.objectTimeline
import com.dralelio.smartvision.data.api.pullTrunkCameras
import com.dralelio.smartvision.data.api.track
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.video.CamPlayer
import com.dralelio.smartvision.ui.video.RecorderChannel
import kotlinx.coroutines.launch

/** Карточка объекта: период, таймлайн, выбор источника (камера / канал), вкл/выкл видео. */
class ObjectCardViewModel : PanoViewModel() {
    /** Навигационный аргумент. */
    var id: Long = 0L
        private set
    /** Навигационная подсказка источника; применяется при первом опросе карточки. */
    private var pending: ObjectRules.Source? = null

    var card by mutableStateOf<ObjCard?>(null); private set
    var period by mutableStateOf("24h"); private set
    var timeline by mutableStateOf<Timeline?>(null); private set
    var track by mutableStateOf<TrackData?>(null); private set
    var trackFailed by mutableStateOf(false); private set
    var cursor by mutableStateOf<Double?>(null)
    var source by mutableStateOf<ObjectRules.Source?>(null); private set
    var cam by mutableStateOf<CamPlayer?>(null); private set
    var recorder by mutableStateOf<RecorderChannel?>(null); private set
    var tlWidthDp = 360f // ширина ленты таймлайна → секунд на пиксель

    fun bind(objectId: Long, src: String?) {
        // A repeat call with the same id keeps the pending hint and all loaded state. An objectId
        // equal to the initial 0L is ignored entirely.
        if (id == objectId) return
        id = objectId
        pending = ObjectRules.Source.parse(src)
    }

    /** Карточка; первое включение видео (из подсказки или по правилу авто-выбора). */
    suspend fun pollCard() {
        // A null result leaves the card and the started flag as they were, so the first-start
        // choice happens on a later successful poll.
        val c = load { api.objectCard(id, period) } ?: return
        card = c
        // The flag is set even when startSource returns null, so later polls never choose a source
        // again.
        if (!started) {
            started = true
            val tracker = c.tracker
            val start = ObjectRules.startSource(
                pending, c.cameras.map { it.id },
                tracker?.hasVideo == true, tracker?.online == true,
                boot?.videoChannels ?: 4,
            )
            // The hint is consumed once, whether or not it was usable.
            pending = null
            start?.let { play(it) }
        }
    }

    private var started = false

    /** Таймлайн (с bucket под текущую ширину ленты) + трек. */
    suspend fun loadHistory() {
        val c = card ?: return
        // A reply for a period that is no longer chosen is dropped.
        val p = period
        // The timeline bucket comes from the period and the ribbon width, so a wider tlWidthDp
        // gives finer buckets.
        val tl = load { api.objectTimeline(id, p, ObjectRules.secPerPx(p, tlWidthDp)) }
        tl?.let { if (period == p) timeline = it }
        // трек — только при наличии трекера
        val tracker = c.tracker
        // A failed track request only raises trackFailed and keeps the previous track.
        if (tracker != null) try {
            val t = api.track(tracker.id, p)
            if (period == p) { track = t; trackFailed = false }
        } catch (_: Exception) {
            trackFailed = true
        }
    }

    fun choosePeriod(p: String) {
        if (p == period) return
        period = p; cursor = null
        viewModelScope.launch { loadHistory() }
    }

    /** Переключить видеоэлемент. */
    fun play(src: ObjectRules.Source) {
        // The same source counts as a no-op only while a player exists, so a source that found no
        // player can be retried.
        if (src == source && (cam != null || recorder != null)) return
        stopVideo()
        // source is set before the lookup, so a missing camera or tracker leaves source set with
        // no player.
        source = src
        val ctx = app.applicationContext
        when (src) {
            is ObjectRules.Source.Cam -> {
                val ck = card?.cameras?.firstOrNull { it.id == src.id } ?: return
                cam = CamPlayer(ctx, viewModelScope, api.abs(ck.mp4), api.abs(ck.hls), api.authHeader()).also {
                    // While paused the player is created but not started; resume starts it.
                    if (!paused) it.start()
                }
            }
            is ObjectRules.Source.Channel -> {
                val rec = card?.tracker ?: return
                // The api is passed as a lambda, so the recorder reads app.api when it uses it.
                recorder = RecorderChannel(ctx, viewModelScope, { app.api }, rec.id).also {
                    if (!paused) it.start(src.ch)
                }
            }
        }
    }

    fun stopVideo() {
        cam?.release(); cam = null
        recorder?.stop(); recorder = null
        source = null
    }

    private var paused = false
    /** Ставим видео на паузу. */
    fun pause() { paused = true; cam?.stop(); recorder?.stop() }
    fun resume() {
        if (!paused) return
        paused = false
        cam?.start()
        (source as? ObjectRules.Source.Channel)?.let { recorder?.start(it.ch) }
    }

    /** Вытянуть камеры с транка. */
    fun pull() {
        act {
            val n = api.pullTrunkCameras(id)
            Toasts.ok(if (n > 0) tr("Добавлено камер: {n}", "n" to n) else tr("Новых камер у транка нет"))
            // The card is reloaded so new cameras appear; started stays true, so video is not
            // restarted.
            pollCard()
        }
    }

    override fun resetSession() {
        super.resetSession()
        stopVideo()
        // The card reloads as a first poll, so video starts again by the auto-start rule.
        card = null; timeline = null; track = null; started = false
    }
    override fun onCleared() { stopVideo() }
}
