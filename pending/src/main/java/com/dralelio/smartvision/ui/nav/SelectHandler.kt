package com.dralelio.smartvision.ui.nav

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Binds the current state so callers pass only the chosen key.
 */
fun selectHandler(
    currentKey: String?,
    route: String?,
    nav: NavHostController,
    moreOpen: MutableState<Boolean>,
): (String) -> Unit = { key -> select(currentKey, route, nav, moreOpen, key) }
