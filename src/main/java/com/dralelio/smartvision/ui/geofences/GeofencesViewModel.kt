/*
 * Holds the geofence zone list and a loaded flag as Compose state. reload fills the list through
 * the base class's load helper, toggle flips one zone in the list before the server call, and
 * resetSession empties both fields.
 */
package com.dralelio.smartvision.ui.geofences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.Zone
import com.dralelio.smartvision.data.api.geofenceToggle
import com.dralelio.smartvision.data.api.geofences
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel

class GeofencesViewModel : PanoViewModel() {
    var zones by mutableStateOf(emptyList<Zone>())
        private set
    var loaded by mutableStateOf(false)
        private set

    override fun resetSession() {
        super.resetSession()
        zones = emptyList()
        loaded = false
    }

    suspend fun reload() {
        // If load yields null, the previous zones stay, but loaded still becomes true below.
        load { api.geofences() }?.let { zones = it.zones }
        loaded = true
    }

    /** Переключает зону сразу в списке; при ошибке запроса откатывает обратно. */
    fun toggle(z: Zone, on: Boolean) {
        act(if (on) tr("Зона включена") else tr("Зона выключена")) {
            // The list changes before the request so the switch responds at once; zones are
            // matched by id.
            zones = zones.map { if (it.id == z.id) it.copy(isActive = on) else it }
            try {
                api.geofenceToggle(z.id, on)
            } catch (e: Exception) {
                // Rethrown after reverting so the failure still leaves the act block.
                zones = zones.map { if (it.id == z.id) it.copy(isActive = !on) else it }
                throw e
            }
        }
    }
}
