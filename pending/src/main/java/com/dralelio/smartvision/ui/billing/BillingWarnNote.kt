package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind

/** Заметка-предупреждение. */
internal class BillingWarnNote(
    private val text: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The item scope is unused; the note always renders with the Warn kind.
        Note(text, NoteKind.Warn)
    }
}
