package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.data.api.Zone

class ZoneListItem(private val items: List<Zone>, private val me: Me, private val onOpen: (Long) -> Unit, private val vm: GeofencesViewModel) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val z = items[index]
        // The index must be within items. A tap opens the zone by id, and the row's toggle value
        // goes to vm.toggle.
        ZoneRow(z, me.canEdit, { onOpen(z.id) }, { vm.toggle(z, it) })
    }
}
