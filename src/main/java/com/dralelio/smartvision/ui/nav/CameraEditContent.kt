/*
 * Hosts the camera edit screen: it reads the camera id from the back-stack entry and pops the
 * entry when the screen reports back.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.cameras.CameraEditScreen

/** Редактирование камеры; без аргумента id передаётся -1. */
internal class CameraEditContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The -1 fallback is used only when the entry has no arguments bundle at all.
        val id = entry.arguments?.getLong("id") ?: -1L
        CameraEditScreen(cameraId = id, onBack = { nav.popBackStack() })
    }
}
