/*
 * Shows the account screen as a navigation destination and ties its back action to the shared
 * NavHostController, so leaving it pops this entry off the back stack.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.account.AccountScreen

/** Экран аккаунта с возвратом назад. */
internal class AccountContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AccountScreen(onBack = { nav.popBackStack() })
    }
}
