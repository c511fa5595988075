package com.dralelio.smartvision.ui.cameras

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.icons.PanoIcons

private class CamerasEmptyState(
    val me: Me,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The hint depends on me.canEdit: editors are pointed to the «Камера» button, others are
        // told their account has none.
        EmptyState(
            tr("Камер нет"),
            if (me.canEdit) tr("Нажмите «Камера», чтобы добавить.") else tr("В вашем аккаунте нет камер."),
            PanoIcons.cam,
        )
    }
}
