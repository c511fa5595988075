/*
 * Opens a single camera full screen, taking the camera id from the back-stack entry's arguments;
 * the back action pops the entry.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.video.CamFullScreen

/** Камера на весь экран. */
internal class CamFullScreenContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle falls back to 0, and Bundle.getLong also returns 0 for an
        // absent key, so either case reaches CamFullScreen as 0.
        val id = entry.arguments?.getLong("id") ?: 0L
        CamFullScreen(camId = id, onBack = { nav.popBackStack() })
    }
}
