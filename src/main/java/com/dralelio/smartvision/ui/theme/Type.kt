/*
 * Builds the two font families from one variable font resource each, setting the wght axis on
 * every entry so each declared weight renders at that weight, and offers style factories: sans for
 * Onest text and monoStyle for Mono.
 */
package com.dralelio.smartvision.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.dralelio.smartvision.R

val Onest = FontFamily(onest(400), onest(500), onest(600), onest(700))
/**
 * Mono declares weights only up to 600, so monoStyle clamps heavier requests.
 */
val Mono = FontFamily(mono(400), mono(500), mono(600))

@Suppress("FontVariationSettingsIn")
private fun onest(w: Int) = Font(R.font.onest, FontWeight(w), variationSettings = FontVariation.Settings(FontVariation.weight(w)))

private fun mono(w: Int) = Font(R.font.jetbrains_mono, FontWeight(w), variationSettings = FontVariation.Settings(FontVariation.weight(w)))

/**
 * Unspecified spacing and line height leave those values to whatever style this one is merged
 * with.
 */
internal fun sans(size: TextUnit, w: Int = 400, ls: TextUnit = TextUnit.Unspecified, lh: TextUnit = TextUnit.Unspecified) =
    TextStyle(fontFamily = Onest, fontWeight = FontWeight(w), fontSize = size, letterSpacing = ls, lineHeight = lh)

/** mono, weight ≤600 (mono has no wght above 600) + synthesis off + tabular figures. */
internal fun monoStyle(size: TextUnit, w: Int = 400, ls: TextUnit = TextUnit.Unspecified) =
    TextStyle(
        fontFamily = Mono, fontWeight = FontWeight(w.coerceAtMost(600)),
        fontSynthesis = FontSynthesis.None, fontSize = size, letterSpacing = ls,
        fontFeatureSettings = "tnum",
    )
