package com.dralelio.smartvision.ui.reports

import androidx.compose.runtime.DisposableEffectResult

/**
 * Calls dropPlace with key k when the owning effect leaves composition.
 */
class DataRowDispose(private val vm: ReportsViewModel, private val k: String) : DisposableEffectResult {
    override fun dispose() {
        vm.dropPlace(k)
    }
}
