package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.icons.PanoIcons

// Пока биллинг загружается, показываем спиннер.
private val lambda_1: @Composable LazyItemScope.() -> Unit = {
    PanoSpinner(tr("Загрузка биллинга"))
}

/**
 * Shown instead of the list when the user account is not linked to a client account, so no billing
 * exists.
 */
private val lambda_2: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = tr("Биллинга нет"), message = tr("Учётная запись не привязана к аккаунту клиента."), icon = PanoIcons.bill)
}
