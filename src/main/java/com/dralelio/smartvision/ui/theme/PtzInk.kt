package com.dralelio.smartvision.ui.theme

import androidx.compose.ui.graphics.Color

// Чернила PTZ-панели — самостоятельные константы, НЕ ветвящиеся по
// тёмной/светлой теме системы. Поэтому это отдельные значения, не роли ColorScheme.
object PtzInk {
    val glow = Color(0xFF39FF5A)  // яркий зелёный
    /**
     * line and dim keep glow's RGB and change only alpha: 0x6E is about 43% and 0x4D is about 30%.
     */
    val line = Color(0x6E39FF5A)  // зелёный, полупрозрачный (линии)
    val dim = Color(0x4D39FF5A)   // зелёный, приглушённый
    val hot = Color(0xFFEAFF9A)   // светлый жёлто-зелёный акцент
    val bad = Color(0xFFFF8B6B)   // красный: ошибка
    /**
     * Alpha 0xA8 is about 66%.
     */
    val bg = Color(0xA8001206)    // полупрозрачная тёмная подложка (AARRGGBB)
}
