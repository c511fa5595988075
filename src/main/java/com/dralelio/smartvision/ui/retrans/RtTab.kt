/*
 * Retranslator screen tabs; titles are translated once, when the enum initializes.
 */
package com.dralelio.smartvision.ui.retrans

import com.dralelio.smartvision.i18n.tr

enum class RtTab(val title: String) { Objects(tr("Объекты")), Jobs(tr("Досылка")), Events(tr("Журнал")) }
