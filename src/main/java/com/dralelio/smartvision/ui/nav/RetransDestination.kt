/*
 * Shows the Retrans list, opening the card route for a tapped id and the edit route for create.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.retrans.RetransScreen

/** Список ретрансляторов; «+» → добавление. */
class RetransDestination(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        RetransScreen(
            onOpen = { id -> nav.navigate("retrans/$id") },
            onCreate = { nav.navigate("retrans_edit/-1") },
        )
    }
}
