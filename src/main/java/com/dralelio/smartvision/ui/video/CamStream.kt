package com.dralelio.smartvision.ui.video

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.data.api.Camera

/** Плеер одной камеры: ExoPlayer без звука и состояние подключения. */
class CamStream(ctx: Context, source: MediaSource) {
    var state by mutableStateOf("connecting")
    val player: ExoPlayer = ExoPlayer.Builder(ctx).build().apply {
        setMediaSource(source)
        volume = 0f; playWhenReady = true
    }
    fun retry() {
        state = "connecting"
        // After an error the player is idle; prepare reloads it.
        player.prepare(); player.playWhenReady = true
    }
    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                state = when (s) {
                    // IDLE and ENDED keep the prior value, so "offline" from an error persists.
                    Player.STATE_READY -> "live"; Player.STATE_BUFFERING -> "connecting"; else -> state
                }
            }

            override fun onPlayerError(e: PlaybackException) {
                state = "offline"
            }
        })
        // Prepare after adding the listener so no state change is missed.
        player.prepare()
    }

    fun release() = player.release()
}

/** A camera's live stream: its HLS address with the session's header. */
fun playSpec(cam: Camera, api: ApiClient) = PlaySpec(api.abs(cam.hls), isHls = true, cookie = api.authHeader().orEmpty())

/**
 * One [CamStream] per [spec] while the caller is composed: it pauses while the screen is stopped
 * and is released when the caller leaves. The spec's header goes on every request, playlists and
 * segments alike; a spec that is not HLS is read as a plain stream.
 */
@Composable
fun rememberCamStream(spec: PlaySpec): CamStream {
    val ctx = LocalContext.current.applicationContext
    val owner = LocalLifecycleOwner.current
    val stream = remember(spec.key) {
        val df = DefaultHttpDataSource.Factory()
        if (spec.cookie.isNotEmpty()) df.setDefaultRequestProperties(mapOf("Authorization" to spec.cookie))
        val item = MediaItem.fromUri(spec.url)
        CamStream(ctx, if (spec.isHls) HlsMediaSource.Factory(df).createMediaSource(item) else ProgressiveMediaSource.Factory(df).createMediaSource(item))
    }
    DisposableEffect(stream) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) stream.player.pause()
            if (e == Lifecycle.Event.ON_START) stream.player.play()
        }
        owner.lifecycle.addObserver(observer)
        CamStreamDisposable(owner, observer, stream)
    }
    return stream
}
