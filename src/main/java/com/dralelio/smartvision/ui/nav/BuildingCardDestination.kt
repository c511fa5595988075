/*
 * Renders the building card for the back-stack entry's id. Back pops the stack, and fullscreen
 * navigates to the camera route with the id the screen passes.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.buildings.BuildingCardScreen

/** Карточка здания по id. */
class BuildingCardDestination(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Falls back to 0 when the entry has no arguments, and Bundle.getLong also gives 0 when
        // the key is missing.
        val id = entry.arguments?.getLong("id") ?: 0L
        BuildingCardScreen(
            buildingId = id,
            onBack = { nav.popBackStack() },
            onFullscreen = { camId -> nav.navigate("cam/$camId") },
        )
    }
}
