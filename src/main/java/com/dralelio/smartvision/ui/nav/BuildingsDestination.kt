/*
 * Shows the buildings list and turns a tap into navigation to the building route, so id 7 opens
 * "building/7". The back-stack entry itself is never read.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.buildings.BuildingsScreen

/** Список зданий → тап → карточка здания (как Объекты → Карточка). */
class BuildingsDestination(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        BuildingsScreen(
            onOpen = { id -> nav.navigate("building/$id") },
        )
    }
}
