/*
 * Shows the camera list and turns a chosen camera into navigation to its edit destination.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.cameras.CamerasScreen

/** Список камер; выбор камеры открывает её редактирование. */
internal class CamerasListContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Appends the id to the route, so id 7 gives "camera_edit/7"; CameraEditContent expects
        // the id as the "id" Long argument.
        CamerasScreen(onEdit = { id -> nav.navigate("camera_edit/$id") })
    }
}
