/*
 * Keeps the user's active cameras and a loading flag as Compose state, fetched through the
 * session's api.
 */
package com.dralelio.smartvision.ui.video

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope

import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.cameras
import com.dralelio.smartvision.ui.SessionViewModel

import kotlinx.coroutines.launch

/** «Видео»: список активных камер пользователя. */
class VideoViewModel(app: Application) : SessionViewModel(app) {
    private var _cameras by mutableStateOf<List<Camera>>(emptyList()); val cameras get() = _cameras
    private var _loading by mutableStateOf(false); val loading get() = _loading

    /**
     * After clearing, loading shows only when an api exists to reload from.
     */
    override fun clear() { _cameras = emptyList(); _loading = appRef.api != null }

    fun refresh() {
        // With no api there is nothing to fetch, so loading stops.
        val api = appRef.api ?: run { _loading = false; return }
        // Loading shows only while the list is empty, so later refreshes keep the old list on
        // screen.
        if (_cameras.isEmpty()) _loading = true
        viewModelScope.launch {
            // A failed fetch is swallowed and the previous list stays.
            runCatching { api.cameras() }.onSuccess { raw -> _cameras = raw.filter { it.isActive } }
            _loading = false
        }
    }
}
