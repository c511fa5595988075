/*
 * Wires the geofence list's open and create callbacks to navigation routes.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.geofences.GeofencesScreen

@Composable
fun AnimatedContentScope.GeofencesEntry(nav: NavHostController, entry: NavBackStackEntry) {
    val onOpenZone = remember(nav) { { id: Long -> nav.navigate("zone/$id") } }
    // The -1 id makes the edit entry see no zone id, since it keeps only ids above zero, so the
    // editor opens with a null id.
    val onAddZone = remember(nav) { { nav.navigate("zone_edit/-1") } }
    GeofencesScreen(onOpen = onOpenZone, onCreate = onAddZone)
}
