package com.dralelio.smartvision.ui.nav

import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.ui.openUrl
import com.dralelio.smartvision.ui.theme.ThemeMode

// Opens the server's objects page in the browser.
private fun openObjectsPage(context: Context, app: DralelioApp) {
    // Trailing slashes are trimmed so the join never doubles them: "host//" becomes
    // "host/objects/".
    openUrl(context, app.store.serverUrl.trimEnd('/') + "/objects/")
}

// Passes the chosen section's key back to the selection callback.
private fun invokeSectionKey(callback: (String) -> Unit, section: Section) = callback(section.key)

/**
 * These getters read value, so calling one during composition recomposes the caller whenever that
 * state changes.
 */
private val State<Auth>.currentAuth: Auth get() = value

private val State<Boolean>.unwrapFlag: Boolean get() = value

private val State<NavBackStackEntry?>.currentEntry: NavBackStackEntry? get() = value

private val State<ThemeMode>.themeModeOf: ThemeMode get() = value
