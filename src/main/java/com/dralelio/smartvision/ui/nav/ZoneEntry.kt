/*
 * Shows one zone's details, passing the route id and back and edit actions built on the nav
 * controller.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.geofences.ZoneScreen

@Composable
fun AnimatedContentScope.ZoneEntry(nav: NavHostController, entry: NavBackStackEntry) {
    // Unlike the editor entry, a missing id falls back to 0 rather than null.
    val zoneId = entry.arguments?.getLong("id") ?: 0L
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onEdit = remember(nav) { { id: Long -> nav.navigate("zone_edit/$id") } }
    ZoneScreen(id = zoneId, onBack = onBack, onEdit = onEdit)
}
