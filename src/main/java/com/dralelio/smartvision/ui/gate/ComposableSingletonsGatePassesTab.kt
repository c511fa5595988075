/*
 * A shared lazy-list item lambda that shows PanoSpinner with a label passed through tr.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoSpinner

internal val gatePassesTabLambda: @Composable LazyItemScope.() -> Unit =
    { PanoSpinner(tr("Пропуска")) }
