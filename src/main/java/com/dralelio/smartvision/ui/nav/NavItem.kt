/*
 * Pairs a navigation route with its label and vector icon.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(val route: String, val label: String, val icon: ImageVector)
