/*
 * Shows the message given at construction as a warning note inside a lazy list item.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind

class GateWallNote(private val message: String) {
    @Composable
    fun LazyItemScope.Content() {
        Note(message, NoteKind.Warn)
    }
}
