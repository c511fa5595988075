/*
 * Shows the dashboard and pushes the account destination when the screen asks for it.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.dashboard.DashboardScreen

/** Dashboard с переходом в аккаунт. */
internal class DashboardContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Pushes "account" on top of the dashboard, so AccountContent's popBackStack comes back
        // here.
        DashboardScreen(onAccount = { nav.navigate("account") })
    }
}
