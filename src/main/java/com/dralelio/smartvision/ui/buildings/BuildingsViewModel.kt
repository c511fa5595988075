/*
 * Keeps the screen state in Compose snapshot state, so readers recompose when it changes. Only
 * this class writes rows and loaded, while callers may set creating. resetSession restores all
 * three to their initial values.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dralelio.smartvision.data.api.Building
import com.dralelio.smartvision.data.api.buildings
import com.dralelio.smartvision.ui.PanoViewModel

/**
 * Состояние экрана «Здания»: список зданий, флаг завершённой загрузки и флаг создания.
 * [reload] — перечитать список.
 */
class BuildingsViewModel : PanoViewModel() {
    var rows by mutableStateOf<List<Building>>(emptyList())
        private set
    var loaded by mutableStateOf(false)
        private set

    var creating by mutableStateOf(false)

    override fun resetSession() {
        super.resetSession()
        rows = emptyList()
        loaded = false
        creating = false
    }

    suspend fun reload() {
        // A null result keeps the old rows, yet loaded still becomes true.
        load { api.buildings() }?.let { rows = it }
        loaded = true
    }
}
