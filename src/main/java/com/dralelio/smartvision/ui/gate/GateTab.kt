/*
 * Tabs of the gate card, each with a title translated when the enum initializes.
 */
package com.dralelio.smartvision.ui.gate

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp

enum class GateTab(val title: String) {
    Events(trp("проезд", "Проезды")),
    Passes(tr("Пропуска")),
    Settings(tr("Настройки")),
}
