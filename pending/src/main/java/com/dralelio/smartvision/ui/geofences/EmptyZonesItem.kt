package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.icons.PanoIcons

private class EmptyZonesItem(private val me: Me) {
    @Composable
    fun LazyItemScope.Content() {
        EmptyState(
            tr("Зон пока нет"),
            if (me.canEdit) tr("Нарисуйте первую: площадку, коридор маршрута или круг вокруг точки.")
            else tr("Зоны заводит владелец аккаунта."),
            PanoIcons.zone,
        )
    }
}
