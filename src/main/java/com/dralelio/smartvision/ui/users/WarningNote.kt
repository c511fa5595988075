package com.dralelio.smartvision.ui.users

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind

/**
 * Shows message as a warning-styled note in a lazy list item; the item scope goes unused.
 */
class WarningNote(
    private val message: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        Note(
            text = message,
            kind = NoteKind.Warn,
        )
    }
}
