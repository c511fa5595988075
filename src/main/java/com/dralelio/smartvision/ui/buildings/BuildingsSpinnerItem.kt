/*
 * Shows a translated "loading buildings" spinner as one lazy-list item while the buildings list is
 * loading.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoSpinner

/**
 * Крутилка загрузки списка зданий.
 */
@Composable
fun LazyItemScope.BuildingsSpinnerItem() {
    PanoSpinner(tr("Загрузка зданий"))
}
