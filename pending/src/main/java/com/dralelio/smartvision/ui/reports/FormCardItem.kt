package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class FormCardItem(
    private val vm: ReportsViewModel,
    private val pickTrackers: MutableState<Boolean>,
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            // Remembered once; the callback only sets pickTrackers to true, and whoever reads that
            // state reacts.
            FormCard(vm, remember { { pickTrackers.value = true } })
        }
    }
