package com.dralelio.smartvision.ui.theme

import androidx.compose.ui.graphics.Color

// Самостоятельная палитра пилюли госномера.
// НЕ зависит от светлого/тёмного режима: всегда белая пилюля, тёмный текст.
object PlateInk {
    /**
     * All three colors have alpha FF, so the pill is fully opaque on any background.
     */
    val bg = Color(0xFFFFFFFF)
    val text = Color(0xFF111111)
    val edge = Color(0xFF222222)
}
