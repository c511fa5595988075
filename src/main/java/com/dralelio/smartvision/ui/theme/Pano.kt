/*
 * Reads theme colors and the reduced-motion flag from current composition locals.
 */
package com.dralelio.smartvision.ui.theme

import androidx.compose.runtime.Composable

object Pano {
    val colors: PanoColors @Composable get() = localPanoColors.current
    val reducedMotion: Boolean @Composable get() = localReducedMotion.current
}
