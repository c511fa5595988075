package com.dralelio.smartvision.ui.video

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.Camera

/** Camera tiles body: one player per camera. */
internal class VideoWallCameraItem(
    private val items: List<Any?>,
    private val vm: VideoWallViewModel,
    private val ctx: Context,
    private val onOpenCam: (Long) -> Unit,
    private val clockState: MutableState<String>,
    private val colsState: MutableIntState,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must point at a Camera, or this throws ClassCastException.
        val cam = items[i] as Camera
        // Reading clockState here recomposes the tile on every clock change. The open action is
        // rebuilt only when onOpenCam or cam changes.
        CamTile(
            cam = cam,
            player = vm.player(ctx, cam),
            status = vm.status[cam.id],
            time = clockState.value,
            wide = colsState.intValue == 3,
            onOpen = remember(onOpenCam, cam) { CameraOpenAction(onOpenCam, cam) },
        )
    }
}
