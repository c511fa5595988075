/*
 * Renders the Retrans card for the entry's id. Back pops the stack, and edit navigates to the edit
 * route with the id the screen passes, such as "retrans_edit/12".
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.retrans.RetransCardScreen

/** Карточка ретранслятора по id. */
class RetransCardDestination(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Absent arguments and a missing key both give 0.
        val id = entry.arguments?.getLong("id") ?: 0L
        RetransCardScreen(
            retransId = id,
            onBack = { nav.popBackStack() },
            onEdit = { editId -> nav.navigate("retrans_edit/$editId") },
        )
    }
}
