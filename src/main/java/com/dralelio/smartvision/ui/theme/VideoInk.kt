/*
 * Fixed ARGB colours for overlays drawn on the video; none depend on the app theme, so text, chips
 * and status dots keep contrast against the always-black player.
 */
package com.dralelio.smartvision.ui.theme

import androidx.compose.ui.graphics.Color

/** View-mode chrome — the video player is black in every mode. */
object VideoInk {
    val bg = Color(0xFF000000)
    val scrim = Color(0xA6000000)
    val text = Color(0xFFFFFFFF)
    val dim = Color(0x8CFFFFFF)
    val clock = Color(0x80FFFFFF)

    val live = Color(0xFF34D399)
    val offline = Color(0xFFF87171)
    val rtmp = Color(0xFFA78BFA)
    val detail = Color(0xFFFF6B6B)
    val detailBg = Color(0x99000000)
    val chipBg = Color(0x80000000)
    val scan = Color(0x6E3B82F6)
}
