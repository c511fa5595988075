package com.dralelio.smartvision.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** One palette; [DarkColors] and [LightColors] build it in this order. */
@Immutable
data class PanoColors(
    val bg: Color,
    val bg2: Color,
    val surface: Color,
    val card: Color,
    val card2: Color,
    val pop: Color,
    val border: Color,
    val border2: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    /** Deeper accent, for links. */
    val blue: Color,
    val accentTint: Color,
    val green: Color,
    val greenTint: Color,
    val greenEdge: Color,
    val amber: Color,
    val amberTint: Color,
    val amberEdge: Color,
    val red: Color,
    val redTint: Color,
    val redWash: Color,
    val redEdge: Color,
    val purple: Color,
    val purpleTint: Color,
    val purpleEdge: Color,
    val teal: Color,
    val tealTint: Color,
    val tealEdge: Color,
    val grid: Color,
    val surfaceRaised: Color,
    val scrim: Color,
    val hairline: Color,
    val glass: Color,
    val glassEdge: Color,
    val shadowAmbient: Color,
    val shadowSpot: Color,
    val isDark: Boolean,
    /** Status dots glow (dark palette only). */
    val dotGlow: Boolean,
)

val localPanoColors = staticCompositionLocalOf { DarkColors }
val localReducedMotion = staticCompositionLocalOf { false }
