package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind

private class NoteItem(private val e: String) {
    @Composable
    fun LazyItemScope.Content() {
        // Always shows the given text as a warning note.
        Note(e, NoteKind.Warn)
    }
}
