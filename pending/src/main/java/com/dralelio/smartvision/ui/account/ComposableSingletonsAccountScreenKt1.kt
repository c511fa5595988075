package com.dralelio.smartvision.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.ui.components.LangPicker

// Content of the account screen's language card: shows the language picker.
object ComposableSingletonsAccountScreenKt1 {
    /**
     * The picker is emitted into the calling column, which decides its placement.
     */
    @Composable fun invoke(scope: ColumnScope) { LangPicker() }
}
