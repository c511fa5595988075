package com.dralelio.smartvision.ui.cameras

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind

private class CameraWarnNote(
    val text: String,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Shows the text as a warning note, the same for every item scope.
        Note(text, NoteKind.Warn)
    }
}
