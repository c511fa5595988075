/*
 * Shows the wall of gates; tapping a gate pushes that gate's card onto the back stack.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.gate.GateWallScreen

/** Стена КПП; выбор КПП открывает его карточку. */
internal class GateWallContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Gate id 3 becomes "gate/3"; GateCardContent expects the id as the entry's "id" Long
        // argument.
        GateWallScreen(onGateClick = { id -> nav.navigate("gate/$id") })
    }
}
