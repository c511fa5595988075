/*
 * Plays one camera's live video. CamPlayer owns a single ExoPlayer, feeds it either an mp4
 * progressive source or an HLS source, and exposes state and hasFrame as Compose state, while
 * VideoSurface binds that player to a PlayerView. start() suspends on StartQueue.turn() and then
 * calls launchAttempt(), which prepares a source and launches a watchdog coroutine that ticks
 * every 2 s. Player errors and watchdog verdicts both go to fail(), which switches protocol and
 * relaunches after a CamRules backoff. After release(), start(), retryNow(), fail() and
 * launchAttempt() return at once.
 */
@file:JvmName("CamPlayerKt")

package com.dralelio.smartvision.ui.video

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dralelio.smartvision.R
import com.dralelio.smartvision.data.api.UA
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CamPlayer(
    ctx: Context,
    private val scope: CoroutineScope,
    private val mp4: String,
    private val hls: String,
    private val auth: String?,
) {
    /** Внешний контроллер ExoPlayer'а — Compose-обёртка [VideoSurface]
     *  цепляет его к PlayerView. Один контроллер на весь жизненный цикл
     *  слота: смена URL идёт через setMediaSource → prepare. */
    val player: ExoPlayer = ExoPlayer.Builder(ctx)
        .setLoadControl(
            DefaultLoadControl.Builder()
                // первый буфер — быстрый (старт на 1.5 с), дальше — запас
                .setBufferDurationsMs(1500, 15_000, 500, 1_000)
                .build(),
        )
        .build()
        .apply {
            volume = 0f // звук не нужен
            playWhenReady = true
        }

    /**
     * Idle, then Connecting, then Live on the first frame, or Retry while a backoff is pending.
     */
    var state by mutableStateOf(CamState.Idle)
        private set
    /** Первый кадр получен — спиннер/фон под него больше не нужны. */
    var hasFrame by mutableStateOf(false)
        private set

    /**
     * Counts every attempt and is never reset, so its parity keeps alternating mp4 and HLS across
     * failures.
     */
    private var attempt = 0
    /**
     * Counts consecutive failures and picks the backoff step; the first rendered frame resets it
     * to 0.
     */
    private var fails = 0
    /**
     * Holds the coroutine that starts or restarts an attempt; watch holds the current watchdog
     * coroutine.
     */
    private var job: Job? = null
    private var watch: Job? = null
    /** Плеер уничтожен навсегда. После этого все колбэки/таймеры — no-op. */
    private var released = false

    private val listener = object : Player.Listener {
        // Clearing fails means the next failure waits only 5 s again.
        override fun onRenderedFirstFrame() { hasFrame = true; state = CamState.Live; fails = 0 }
        override fun onPlayerError(error: PlaybackException) = fail()
    }

    init { player.addListener(listener) }

    /**
     * A new HTTP factory is built on each attempt, and the Authorization header is added only when
     * auth is non-null. For example, attempt 0 with a blank mp4 falls through to HLS.
     */
    private fun source(): MediaSource {
        val df = DefaultHttpDataSource.Factory()
            .setUserAgent(UA)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
        if (auth != null) df.setDefaultRequestProperties(mapOf("Authorization" to auth))
        // Чётные попытки — mp4 (если он задан), нечётные — HLS.
        return if (CamRules.useMp4(attempt) && mp4.isNotBlank())
            ProgressiveMediaSource.Factory(df).createMediaSource(MediaItem.fromUri(mp4))
        else
            HlsMediaSource.Factory(df).createMediaSource(MediaItem.fromUri(hls))
    }

    fun start() {
        if (released) return
        // A start or retry that is already running or waiting is not duplicated.
        if (job?.isActive == true) return
        if (state == CamState.Live) return
        job = scope.launch {
            StartQueue.turn()
            launchAttempt()
        }
    }

    private fun launchAttempt() {
        if (released) return
        state = CamState.Connecting
        hasFrame = false
        // The watchdog may have left the speed at LAG_RATE, so each attempt starts at real time.
        player.playbackParameters = PlaybackParameters(1f)
        player.setMediaSource(source())
        player.prepare()
        player.playWhenReady = true
        // Only one watchdog runs per attempt.
        watch?.cancel()
        watch = scope.launch { watchdog() }
    }

    // Вотчдог: anti-lag по разрыву буфера + таймаут первого кадра +
    // детект мёртвого источника. Тик — 2 с.
    private suspend fun watchdog() {
        val started = System.currentTimeMillis()
        var lastProgress = System.currentTimeMillis()
        var lastPos = -1L
        var stallSince = 0L
        // The first check comes 2 s after launch, and the first-frame timeout is measured from
        // started.
        delay(2_000)
        while (true) {
            val now = System.currentTimeMillis()
            if (!hasFrame) {
                if (now - started > CamRules.FIRST_FRAME_MS) {
                    fail(); return
                }
            } else {
                val pos = player.currentPosition
                // A lag of 5_000 ms (buffered 10_000, position 5_000) with speed 1 triggers 1.3×,
                // which lasts until lag drops below 1_500.
                val lag = player.bufferedPosition - pos
                if (pos != lastPos) {
                    lastPos = pos; lastProgress = now
                }
                // Стрим сдох: буфера нет вообще и плеер висит в BUFFERING
                // — пора на другой протокол.
                if (player.playbackState == Player.STATE_BUFFERING && lag <= 0) {
                    // stallSince marks when the empty-buffer BUFFERING began, and any other tick
                    // resets it to 0, so only a continuous 20 s stall fails.
                    if (stallSince == 0L) stallSince = now
                    if (now - stallSince > CamRules.DEAD_SOURCE_MS) {
                        fail(); return
                    }
                } else stallSince = 0L
                // Замёрз на READY: буфер есть, а playhead не двигается — тоже смена источника.
                if (player.playbackState == Player.STATE_READY && lag > 0 &&
                    now - lastProgress > CamRules.STALL_MS
                ) { fail(); return }
                // anti-lag: накопился разрыв — чуть ускоряемся (звука
                // и так нет), иначе держим реалтайм 1.0
                val rate = player.playbackParameters.speed
                if (lag > CamRules.LAG_ON_MS && rate == 1f)
                    player.playbackParameters = PlaybackParameters(CamRules.LAG_RATE)
                else if (lag < CamRules.LAG_OFF_MS && rate != 1f)
                    player.playbackParameters = PlaybackParameters(1f)
            }
            delay(2_000)
        }
    }

    private fun fail() {
        // The Retry guard stops a player error and a watchdog verdict on the same attempt from
        // counting twice. For example, fails 1 waits 5 s, and fails 7 is clamped to the last step,
        // 60 s.
        if (released || state == CamState.Retry) return
        watch?.cancel()
        player.stop() // бросаем текущее воспроизведение
        hasFrame = false
        fails++
        attempt++
        state = CamState.Retry
        job?.cancel()
        job = scope.launch {
            delay(CamRules.retryDelaySec(fails) * 1_000L)
            StartQueue.turn() // переподключения — тоже в очереди
            launchAttempt()
        }
    }

    /** Ручной ретрай: без бэкоффа. */
    fun retryNow() {
        if (released) return
        job?.cancel()
        watch?.cancel()
        // fails and attempt are left as they are, so the protocol does not flip. Setting Idle lets
        // start() pass its Live guard.
        player.stop()
        state = CamState.Idle
        start()
    }

    /** Остановка без разрушения плеера. */
    fun stop() {
        // released stays false, so start() can resume later on the same player.
        job?.cancel()
        watch?.cancel()
        player.stop()
        hasFrame = false
        state = CamState.Idle
    }

    fun release() {
        // This is set first, so later fail() and launchAttempt() calls return at once.
        released = true
        job?.cancel()
        watch?.cancel()
        player.release()
    }
}

/**
 * Compose-обёртка над PlayerView из media3-UI (layout pano_player).
 *
 * onRelease отцепляет плеер от view.
 */
@Composable
@UnstableApi
fun VideoSurface(
    player: Player,
    zoom: Boolean,
    modifier: Modifier = Modifier,
) {
    // update runs again on recomposition, rebinding the player and the resize mode. onRelease
    // detaches the player so the discarded view does not keep it.
    AndroidView(
        factory = { ctx ->
            val view = LayoutInflater.from(ctx)
                .inflate(R.layout.pano_player, null) as PlayerView
            view.keepScreenOn = true
            view
        },
        modifier = modifier,
        onRelease = { view -> view.player = null },
        update = { view ->
            view.player = player
            view.resizeMode = if (zoom) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                              else AspectRatioFrameLayout.RESIZE_MODE_FIT
        },
    )
}
