package com.dralelio.smartvision.ui.video

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.icons.PanoIcons

/** Loading spinner until the cameras are loaded, then the empty state. */
internal class VideoWallEmptyItem(private val vm: VideoWallViewModel) : @Composable LazyGridItemScope.() -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope) {
        // Checks loaded rather than the camera count, so an account that is still fetching shows
        // the spinner instead of the empty state.
        if (!vm.loaded) PanoSpinner(tr("Загрузка камер"))
        else EmptyState(tr("Камер нет"), tr("В вашем аккаунте нет активных камер."), PanoIcons.Cam)
    }
}
