package com.dralelio.smartvision.ui.video

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.Recorder

/** Recorder tiles body. */
internal class VideoWallRecorderItem(
    private val items: List<Any?>,
    private val colsState: MutableIntState,
    private val recorderOpenState: MutableState<Boolean>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must point at a Recorder, or this throws ClassCastException.
        val r = items[i] as Recorder
        // Three columns selects the wide layout. remember(r) keeps one open action per recorder
        // across recompositions.
        RecorderTile(r, colsState.intValue == 3, remember(r) { RecorderOpenAction(r, recorderOpenState) })
    }
}
