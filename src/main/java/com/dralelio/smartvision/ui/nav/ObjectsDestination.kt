/*
 * Shows the objects list and builds the object route from a tapped id and an optional src.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.objects.ObjectsScreen

/** Список объектов → тап → карточка (с передачей `src`, если он есть). */
class ObjectsDestination(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        ObjectsScreen(
            onOpen = { id, src ->
                val qs = if (src != null) "?src=$src" else ""
                nav.navigate("object/$id$qs")
            },
        )
    }
}
