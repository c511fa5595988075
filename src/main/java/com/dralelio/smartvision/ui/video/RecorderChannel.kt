/*
 * Runs one tracker's video channel. start asks the API for a stream, then launches a keepalive
 * loop and a playlist poll, and the poll creates a CamPlayer once the playlist answers. A
 * generation counter ties each coroutine to the start call that launched it, so stop or a newer
 * start makes older work drop its results. The UI reads the Compose state fields ch, hd, player,
 * tv and line.
 */
package com.dralelio.smartvision.ui.video

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.UA
import com.dralelio.smartvision.data.api.dbl
import com.dralelio.smartvision.data.api.str
import com.dralelio.smartvision.data.api.videoKeepalive
import com.dralelio.smartvision.data.api.videoStart
import com.dralelio.smartvision.data.api.videoStop
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.num
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class RecorderChannel(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val api: () -> ApiClient,
    private val trackerId: Long,
) {
    var ch by mutableIntStateOf(1); private set
    var hd by mutableStateOf(false); private set
    var player: CamPlayer? by mutableStateOf(null); private set
    var tv: String? by mutableStateOf(null); private set
    var line by mutableStateOf(""); private set

    private var hls = ""
    private var active = false
    /**
     * Bumped by every start and stop. Coroutines capture it as mine and quit, or drop results,
     * once it differs.
     */
    private var gen = 0
    private var keepJob: Job? = null
    private var waitJob: Job? = null

    /**
     * HD selects stream 0, otherwise stream 1. Both videoStart and videoKeepalive send it, so
     * changing hd only takes effect after a restart.
     */
    private val stream get() = if (hd) 0 else 1

    fun start(channel: Int = ch) {
        ch = channel
        gen++
        val mine = gen
        active = true
        tv = tr("ЗАПРОС ПОТОКА")
        line = tr("Канал {ch}: запрашиваю поток", "ch" to ch)
        scope.launch {
            try {
                val r = api().videoStart(trackerId, ch, stream)
                // The request suspended, so a stop or newer start may have happened meanwhile. In
                // that case the newer call owns the state and this result is ignored.
                if (mine != gen) return@launch
                // The server's hls value is turned into an absolute URL through the client before
                // being polled and played.
                hls = api().abs(r.hls)
                keepJob = scope.launch { keepalive(mine) }
                waitJob = scope.launch { waitPlaylist(mine) }
            } catch (e: ApiError) {
                if (mine != gen) return@launch
                line = tr("Канал {ch}: {message}", "ch" to ch, "message" to e.message)
                tv = tr("НЕТ ПОТОКА")
            }
        }
    }

    private suspend fun keepalive(mine: Int) {
        // Pings every 5 s. An error field only updates line. Stats appear once the player has a
        // frame and kbps is present: fps_real 24.6 and kbps 812.7 show num(24.6) frames and 812
        // kbit/s, since toInt truncates.
        while (scope.isActive && mine == gen) {
            delay(5_000)
            if (mine != gen) return
            try {
                val x = api().videoKeepalive(trackerId, ch, stream)
                val err = x.str("error")
                if (err.isNotBlank()) { line = tr("Канал {ch}: {err}", "ch" to ch, "err" to err); continue }
                val p = player
                if (p == null || !p.hasFrame) continue
                val kbps = x.dbl("kbps")
                val fpsReal = x.dbl("fps_real")
                if (kbps == null) continue
                val head = tr("Канал {ch}: ", "ch" to ch)
                val fps = fpsReal?.let { f -> num(f) + tr(" к/с · ") } ?: ""
                line = head + fps + tr("{kbps} кбит/с", "kbps" to kbps.toInt())
            } catch (e: ApiError) {
                line = tr("Канал {ch}: {message}", "ch" to ch, "message" to e.message)
            }
        }
    }

    private suspend fun waitPlaylist(mine: Int) {
        val t0 = System.currentTimeMillis()
        tv = tr("ЖДУ ПОТОК")
        // Polls the playlist URL on the IO dispatcher. Any exception or non-200 reply counts as
        // not ready.
        while (mine == gen) {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    ApiClient.HTTP.newCall(
                        Request.Builder().url(hls).header("User-Agent", UA)
                            .header("Cache-Control", "no-store").build()
                    ).execute().use { it.code == 200 }
                }.getOrDefault(false)
            }
            // Re-check after the blocking call, because stop may have run while it was in flight.
            if (mine != gen) return
            if (ok) { startPlayer(); return }
            val sec = (System.currentTimeMillis() - t0) / 1000
            // Whole seconds from integer division, so 90.9 s still retries and the loop stops from
            // 91 s.
            if (sec > 90) {
                line = tr("Канал {ch}: поток не пошёл. Прибор молчит или камеры на этом канале нет", "ch" to ch)
                tv = tr("НЕТ ПОТОКА")
                return
            }
            line = tr("Канал {ch}: жду поток, {waited} с", "ch" to ch, "waited" to sec)
            delay(700)
        }
    }

    private fun startPlayer() {
        // Release any previous player before replacing it.
        player?.release()
        val p = CamPlayer(ctx, scope, "", hls, null)
        player = p
        p.start()
        tv = null
        line = tr("Канал {ch}: первый кадр через 10…20 с", "ch" to ch)
    }

    fun stop() {
        gen++
        keepJob?.cancel(); waitJob?.cancel()
        player?.release(); player = null
        if (active) {
            val c = ch
            val client = api()
            // Runs on the app-wide scope with c and client captured, so the stop request still
            // goes out if this scope is cancelled. Failures are swallowed by runCatching.
            DralelioApp.instance.appScope.launch { runCatching { client.videoStop(trackerId, c) } }
        }
        active = false; hls = ""; tv = null
    }

    fun switchChannel(c: Int) {
        // Does nothing when the requested channel is already streaming.
        if (c == ch && active) return
        stop(); start(c)
    }

    fun setHdMode(v: Boolean) {
        hd = v
        // When inactive, only the flag is stored and the next start picks it up.
        if (active) { stop(); start(ch) }
    }
}
