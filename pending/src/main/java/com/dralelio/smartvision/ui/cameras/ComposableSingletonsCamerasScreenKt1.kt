package com.dralelio.smartvision.ui.cameras

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoSpinner

// List item shown while the cameras are loading
internal val camerasLoadingItem: @Composable LazyItemScope.() -> Unit = {
    PanoSpinner(tr("Загрузка камер"))
}
