/*
 * Builds the app's navigation shell. Until the server configuration flow reports the server as
 * configured, only the setup screen is shown. After that, a Scaffold hosts a NavHost whose routes
 * lead to the feature screens. A five-tab bottom bar appears only while the current route is one
 * of those tabs, so detail routes such as full-screen video, camera editing, account and server
 * settings take the whole screen. Screens navigate through callbacks that push routes or pop the
 * back stack, and the camera edit route checks the current auth state before showing its editor.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ServerConfig
import com.dralelio.smartvision.ui.account.AccountScreen
import com.dralelio.smartvision.ui.alerts.AlertsScreen
import com.dralelio.smartvision.ui.cameras.CameraEditScreen
import com.dralelio.smartvision.ui.cameras.CamerasScreen
import com.dralelio.smartvision.ui.dashboard.DashboardScreen
import com.dralelio.smartvision.ui.server.ServerScreen
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.tracking.TrackingScreen
import com.dralelio.smartvision.ui.video.VideoFullScreen
import com.dralelio.smartvision.ui.video.VideoWallScreen

/**
 * The order of this list sets the order of the tabs. Each route string must match a route declared
 * in the NavHost, or the tab never counts as selected and the bar hides on that screen.
 */
private val NAV_ITEMS = listOf(
    NavItem("dashboard", "Дашборд", Icons.Filled.Dashboard),
    NavItem("video", "Видео", Icons.Filled.Videocam),
    NavItem("tracking", "Трекинг", Icons.Filled.Map),
    NavItem("alerts", "Оповещения", Icons.Filled.Notifications),
    NavItem("cameras", "Камеры", Icons.Filled.PhotoCamera),
)

@Composable
fun DralelioNav() {
    // Throws ClassCastException if the application class is not DralelioApp.
    val app = LocalContext.current.applicationContext as DralelioApp
    // remember keeps one ServerConfig across recompositions. When the flow emits true, this
    // composable recomposes and continues past the early return below.
    val configured by remember { ServerConfig(app) }.configuredFlow.collectAsStateWithLifecycle()

    // Пока сервер не настроен, показываем только экран настройки сервера.
    if (!configured) {
        // onSaved is left empty because the configured flow turning true is what replaces this
        // screen.
        ServerScreen(onSaved = { })
        return
    }

    // The auth state is kept as a State object and read inside the camera_edit destination, so
    // that destination recomposes whenever auth changes.
    val meState = app.auth.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val currentEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentEntry?.destination?.route
    // The current route is the route pattern, not the filled-in path. On "video_full/{id}", for
    // example, no tab matches, so the bottom bar is hidden.
    val isTopLevel = NAV_ITEMS.any { it.route == currentRoute }

    Scaffold(
        bottomBar = {
            if (isTopLevel) {
                NavigationBar(
                    containerColor = Pano.colors.surface,
                    contentColor = Pano.colors.text,
                ) {
                    NAV_ITEMS.forEach { item ->
                        NavigationBarItem(
                            selected = currentRoute == item.route,
                            onClick = {
                                if (currentRoute != item.route) {
                                    // Each tab switch pops back to dashboard while saving the
                                    // popped state, then restores the target tab's saved state if
                                    // it has one. The back stack therefore holds dashboard plus at
                                    // most one tab, and each tab keeps its history.
                                    // launchSingleTop prevents a duplicate copy of the same
                                    // destination from being stacked on top.
                                    navController.navigate(item.route) {
                                        popUpTo("dashboard") { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            },
                            icon = { Icon(item.icon, contentDescription = item.label) },
                            // Подпись в одну строку с многоточием, чтобы длинный текст не переносился.
                            label = {
                                Text(
                                    item.label,
                                    fontSize = 10.sp,
                                    softWrap = false,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = Pano.colors.accent,
                                indicatorColor = Pano.colors.accent,
                                unselectedIconColor = Pano.colors.muted,
                                unselectedTextColor = Pano.colors.muted,
                            ),
                        )
                    }
                }
            }
        },
        containerColor = Pano.colors.bg,
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "dashboard",
            modifier = Modifier.padding(padding),
        ) {
            composable("dashboard") {
                // The account screen is reached only through this callback. It is not a tab, so
                // the bottom bar hides there.
                DashboardScreen(onAccount = { navController.navigate("account") })
            }
            composable("video") {
                // The camera id is placed in the path and parsed back as a Long by the argument
                // declared on video_full.
                VideoWallScreen(onCameraClick = { id -> navController.navigate("video_full/$id") })
            }
            composable(
                "video_full/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { entry ->
                val id = entry.arguments?.getLong("id") ?: -1L
                // Closing pops back to the video wall, which is a top-level route, so the bottom
                // bar returns.
                VideoFullScreen(cameraId = id, onClose = { navController.popBackStack() })
            }
            composable("tracking") { TrackingScreen() }
            composable("alerts") { AlertsScreen() }
            composable("cameras") {
                CamerasScreen(
                    onEdit = { id -> navController.navigate("camera_edit/$id") },
                )
            }
            composable(
                "camera_edit/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { entry ->
                val id = entry.arguments?.getLong("id") ?: -1L
                // Any state other than Auth.Ready, a missing user, or a canEdit that is false or
                // null all count as no edit right.
                val canEdit = (meState.value as? Auth.Ready)?.boot?.me?.canEdit == true
                if (canEdit) {
                    CameraEditScreen(cameraId = id, onBack = { navController.popBackStack() })
                } else {
                    // Без права редактирования экран не показываем и сразу уходим назад.
                    LaunchedEffect(id) { navController.popBackStack() }
                }
            }
            composable("account") {
                AccountScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable("server") {
                ServerScreen(
                    onSaved = { navController.popBackStack() },
                    onCancel = { navController.popBackStack() },
                )
            }
        }
    }
}
