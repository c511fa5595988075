/*
 * Reads id and src from the back-stack entry and renders the object card. Back pops the stack, and
 * a camera click navigates to the camera route.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.objects.ObjectCardScreen

/** Карточка объекта по id; `src` передаётся экрану как есть. */
class ObjectCardDestination(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Gives 0 when the arguments are absent or hold no id.
        val id = entry.arguments?.getLong("id") ?: 0L
        // Null when the arguments or the src key are missing.
        val source = entry.arguments?.getString("src")
        ObjectCardScreen(
            objectId = id,
            source = source,
            onBack = { nav.popBackStack() },
            onCameraClick = { camId -> nav.navigate("cam/$camId") },
        )
    }
}
