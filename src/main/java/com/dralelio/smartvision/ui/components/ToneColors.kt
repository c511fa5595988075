/*
 * Bundles a tint, an edge and a text colour as one value.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.ui.graphics.Color

data class ToneColors(val tint: Color, val edge: Color, val text: Color)
