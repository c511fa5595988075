/*
 * Keeps the retranslator screen's state: rows loaded for the current filter, the filter itself,
 * and dictionaries built from boot data. toggle switches one retranslator and then re-polls;
 * resetSession restores both fields.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.RetransDicts
import com.dralelio.smartvision.data.api.Retranslator
import com.dralelio.smartvision.data.api.retranslatorToggle
import com.dralelio.smartvision.data.api.retranslators
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel

class RetransViewModel : PanoViewModel() {
    var rows by mutableStateOf<List<Retranslator>?>(null); private set
    var filter by mutableStateOf("all")

    val dicts: RetransDicts get() = RetransDicts.from(boot?.raw)

    override fun resetSession() { super.resetSession(); rows = null; filter = "all" }

    suspend fun poll() {
        // Captured before the suspending load so the result can be checked against the filter
        // afterward.
        val f = filter
        // A null load result returns early and keeps the previous rows.
        val res = load { api.retranslators(f) } ?: return
        // Drop stale results if the filter changed while loading
        if (f == filter) rows = res
    }

    fun toggle(r: Retranslator, on: Boolean) {
        act(if (on) tr("Ретранслятор включён") else tr("Ретранслятор выключен")) {
            api.retranslatorToggle(r.id, on); poll()
        }
    }
}
