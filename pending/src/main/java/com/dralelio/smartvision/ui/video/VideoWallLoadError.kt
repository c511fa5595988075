package com.dralelio.smartvision.ui.video

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind

/** A failed load shows as a warning note. */
@Composable
private fun LazyGridItemScope.VideoWallLoadError(vm: VideoWallViewModel) {
    // Compose this only while loadError is non-null; the !! throws otherwise.
    Note(vm.loadError!!, NoteKind.Warn)
}
