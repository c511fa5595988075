/*
 * Shows the video wall; tapping a camera pushes its full-screen view onto the back stack.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.video.VideoWallScreen

/** Видеостена; выбор камеры открывает её на весь экран. */
internal class VideoWallContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Builds the same "cam/<id>" route as GateCardContent's camera tap, e.g. id 4 gives
        // "cam/4".
        VideoWallScreen(onCameraClick = { id -> nav.navigate("cam/$id") })
    }
}
