/*
 * Hosts the zone editor for new and existing zones and routes after saving.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.geofences.ZoneEditScreen

@Composable
fun AnimatedContentScope.ZoneEditEntry(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing id, or one of zero or below, becomes null.
    val zoneId = entry.arguments?.getLong("id")?.takeIf { it > 0 }
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onSave = remember(nav, zoneId) {
        { id: Long ->
            nav.popBackStack()
            // Only a newly created zone with a positive id swaps the editor for its detail screen.
            if (zoneId == null && id > 0) nav.navigate("zone/$id")
        }
    }
    ZoneEditScreen(id = zoneId, onBack = onBack, onSaved = onSave)
}
