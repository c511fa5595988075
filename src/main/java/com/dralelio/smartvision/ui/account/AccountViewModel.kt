/*
 * Keeps the account's device list as Compose state and revokes a device by id, then reloads that
 * list.
 */
package com.dralelio.smartvision.ui.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.MobileDevice
import com.dralelio.smartvision.data.api.myDevices
import com.dralelio.smartvision.data.api.revokeDevice
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel

class AccountViewModel : PanoViewModel() {
    var devices by mutableStateOf<List<MobileDevice>>(emptyList())
        private set

    suspend fun loadDevices() {
        // When load returns null, the previous list stays in place.
        load { api.myDevices() }?.let { devices = it }
    }

    fun revoke(id: Long) {
        act(tr("Телефон отключён")) {
            api.revokeDevice(id)
            // Fetches the list again so devices shows the server's state after the revoke.
            loadDevices()
        }
    }
}
