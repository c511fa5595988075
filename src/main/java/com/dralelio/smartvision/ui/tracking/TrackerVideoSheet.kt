/*
 * Shows a panel that plays live HLS video from one tracker and lets the user pick one of four
 * channels. Picking a channel asks the server to stop the previous channel and start the new one.
 * The returned stream address then mounts the player, and a status line over the player shows
 * progress or the error text. While the panel is shown, a loop pings the server for the active
 * channel. When the panel leaves composition, a stop request is launched on app.appScope, because
 * the composition scope is cancelled at that point.
 */
package com.dralelio.smartvision.ui.tracking

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.data.api.videoKeepalive
import com.dralelio.smartvision.data.api.videoStart
import com.dralelio.smartvision.data.api.videoStop
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.theme.Mono
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.video.PlaySpec
import com.dralelio.smartvision.ui.video.rememberCamStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Channels are numbered 1 through this value, one chip each.
 */
private const val VIDEO_CHANNELS = 4
/**
 * Keepalive period: 5_000 ms, so one ping every 5 s.
 */
private const val KEEPALIVE_MS = 5_000L

/** Видео с одного трекера: выбор канала и плеер.
 *  Плеер грузится только когда URL потока уже есть, а не дёргает пустой поток. */
@Composable
fun TrackerVideoSheet(device: TrackerDevice, onClose: () -> Unit) {
    // Throws ClassCastException if the application object is not a DralelioApp.
    val app = LocalContext.current.applicationContext as DralelioApp
    // api may be null; every server call below is then skipped, and the status keeps its initial
    // text.
    val api = app.api
    val scope = rememberCoroutineScope()

    // Channel numbers are 1-based. activeCh is a key of the keepalive effect, so changing it
    // restarts that loop.
    var activeCh by remember { mutableStateOf(1) }
    // Stays null until a start succeeds; while it is null, no player is composed.
    var hlsUrl by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("Канал 1: запрашиваю поток…") }

    // Clearing hlsUrl first removes the old player before the new request. The stop is wrapped in
    // runCatching so its failure does not block the start. Example: on channel 1, tapping chip 3
    // stops 1, sets activeCh to 3 and starts 3. Tapping the active chip skips the stop and starts
    // the same channel again.
    fun switchChannel(ch: Int) {
        if (api == null) return
        hlsUrl = null
        status = "Канал $ch: запрашиваю поток…"
        scope.launch {
            try {
                if (activeCh != ch) runCatching { api.videoStop(device.id, activeCh) }
                activeCh = ch
                val starts = api.videoStart(device.id, ch)
                // If videoStart throws, activeCh has already moved to ch, so the keepalive and the
                // dispose stop target the new channel.
                hlsUrl = api.abs(starts.hls)
                status = "Канал $ch: жду поток…"
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception has no message.
                status = e.message ?: "Не удалось запустить канал $ch"
            }
        }
    }

    // запуск при открытии + keepalive раз в 5 с
    LaunchedEffect(device.id) { switchChannel(1) }
    // The first ping comes 5 s after each restart. Failures are ignored, so the loop runs until
    // its keys change or the panel leaves composition.
    LaunchedEffect(activeCh, device.id) {
        while (true) {
            delay(KEEPALIVE_MS)
            if (api != null) runCatching { api.videoKeepalive(device.id, activeCh) }
        }
    }
    // activeCh is read when disposal happens, so the last chosen channel is the one stopped.
    DisposableEffect(device.id) {
        onDispose {
            // останавливаем видео на сервере при закрытии
            if (api != null) app.appScope.launch { runCatching { api.videoStop(device.id, activeCh) } }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().background(Pano.colors.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Видео · ${device.name.ifBlank { device.phone }}", color = Pano.colors.text,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            PanoButton("✕ Закрыть", onClick = onClose, variant = BtnVariant.Outline)
        }

        // переключение каналов 1·2·3·4
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            for (ch in 1..VIDEO_CHANNELS) {
                PanoChip("Кан. $ch", activeCh == ch, onClick = { switchChannel(ch) })
            }
        }

        // плеер 16:9 — только когда уже есть URL потока
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // With no api, an empty string is passed as the cookie.
            hlsUrl?.let { TrackVideoPlayer(it, api?.authHeader() ?: "") }
            // Drawn after the player in the Box, so the status sits over the video, centred.
            Text(status, color = Pano.colors.muted, fontSize = 12.sp, fontFamily = Mono)
        }

        Text(
            "Поток появляется не сразу: регистратор дозванивается, первый сегмент ждёт ключевой кадр. " +
                "Если долго «жду поток» — проверьте, подключена ли камера к этому каналу.",
            color = Pano.colors.muted, fontSize = 11.sp,
        )
    }
}

@Composable
private fun TrackVideoPlayer(url: String, cookie: String) {
    val h = rememberCamStream(PlaySpec(url, isHls = true, cookie = cookie))
    // Remembered so the same factory lambda is kept across recompositions.
    val factory = remember {
        { ctx: Context -> PlayerView(ctx).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShutterBackgroundColor(android.graphics.Color.BLACK)
            // Keeps the display awake while this view is attached.
            keepScreenOn = true
        } }
    }
    // update runs on recomposition and assigns h.player again, so the existing view is rebound
    // when a different player is returned.
    AndroidView(
        factory = factory,
        update = { it.player = h.player },
        modifier = Modifier.fillMaxWidth(),
    )
}
