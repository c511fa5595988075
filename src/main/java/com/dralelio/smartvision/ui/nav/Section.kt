/*
 * Describes one navigation section: its key, two labels, an icon built on demand, a readiness flag
 * and a per-user visibility check whose default admits everyone.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector
import com.dralelio.smartvision.data.api.Me

data class Section(
    val key: String,
    val label: String,
    val bar: String,
    val icon: () -> ImageVector,
    val ready: Boolean,
    val need: (Me) -> Boolean = { true },
)
