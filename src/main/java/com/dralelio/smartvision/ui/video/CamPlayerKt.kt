@file:JvmName("CamPlayerKt")

package com.dralelio.smartvision.ui.video

import android.view.LayoutInflater
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dralelio.smartvision.R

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
    // factory runs once per view. update reruns on recomposition, so a new player or zoom value is
    // applied to the same view. onRelease detaches the player when the view leaves composition.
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
