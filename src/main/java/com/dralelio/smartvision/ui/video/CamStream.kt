package com.dralelio.smartvision.ui.video

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource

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
