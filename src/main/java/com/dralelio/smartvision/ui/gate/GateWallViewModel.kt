/*
 * Keeps Compose-observable gate rows, their filter and a loaded flag; poll fetches rows for the
 * current filter, create adds a post, and resetSession puts every field back to its starting
 * value.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.data.api.gateCreate
import com.dralelio.smartvision.data.api.gateList
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel

/**
 * Wall state for the Gate hub: the posts list, its filter, and create.
 */
class GateWallViewModel : PanoViewModel() {
    var rows by mutableStateOf<List<GateRow>>(emptyList())
        private set
    var loaded by mutableStateOf(false)
        private set
    var filter by mutableStateOf("all")

    override fun resetSession() {
        super.resetSession()
        rows = emptyList()
        loaded = false
        filter = "all"
    }

    suspend fun poll() {
        // The filter is captured before the suspending call so the reply can be matched against
        // the filter it was requested for.
        val s = filter
        val result = load { api.gateList(s) }
        // Drop the answer if the filter changed while loading.
        if (result != null && s == filter) rows = result
        // This is set even when the result is null or discarded, so it only marks that a poll has
        // finished.
        loaded = true
    }

    fun create(name: String, address: String, done: (Long) -> Unit) {
        act(tr("\u041f\u043e\u0441\u0442 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d")) {
            // Every new post is sent with mode observe, and the returned Long is passed on to
            // done.
            val created = api.gateCreate(
                mapOf("name" to name, "address" to address, "mode" to "observe"),
            )
            done(created)
        }
    }
}
