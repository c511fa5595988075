package com.dralelio.smartvision.ui.nav

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.TabEvents

/**
 * Binds the current state so callers pass only the chosen key.
 */
fun selectHandler(
    currentKey: String?,
    route: String?,
    nav: NavHostController,
    moreOpen: MutableState<Boolean>,
): (String) -> Unit = { key -> select(currentKey, route, nav, moreOpen, key) }

/** A tab tap: the active tab goes back to its root, then scrolls up; another tab opens. */
fun select(
    currentKey: String?,
    route: String?,
    nav: NavHostController,
    moreOpen: MutableState<Boolean>,
    key: String,
) {
    // Any selection closes the overflow menu, including a tap on the active tab.
    moreOpen.value = false
    // Only a tap on the active tab uses the back stack; any other tab goes through openTab.
    if (key == currentKey) {
        // Переключение к корню вкладки; повторное нажатие уже активной вкладки переключает вверх.
        if (route != key) nav.popBackStack(key, false)
        else TabEvents.reselect.tryEmit(key)
    } else {
        nav.openTab(key)
    }
}
