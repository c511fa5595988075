/*
 * Shows one gate's card, taking the gate id from the back-stack entry; back pops the entry, and a
 * camera tap opens that camera full screen.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.gate.GateCardScreen

/** Карточка КПП; выбор камеры открывает её на весь экран. */
internal class GateCardContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Falls back to 0 when the entry carries no arguments bundle.
        val id = entry.arguments?.getLong("id") ?: 0L
        // A camera tap with camId 5 navigates to "cam/5", the same route shape VideoWallContent
        // builds.
        GateCardScreen(
            gateId = id,
            onBack = { nav.popBackStack() },
            onCameraClick = { camId -> nav.navigate("cam/$camId") },
        )
    }
}
