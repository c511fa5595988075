package com.dralelio.smartvision.ui.theme

import android.content.Context
import com.dralelio.smartvision.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class ThemeMode {
    Auto, Light, Dark;

    val title: String
        get() = when (this) {
            Auto -> tr("Авто")
            Light -> tr("Светлая")
            Dark -> tr("Тёмная")
        }
}

/** The chosen theme mode, kept in the app's prefs and applied by [PanoTheme]. */
object ThemeStore {
    private const val PREFS = "pano"
    private const val KEY = "theme"

    private val _mode = MutableStateFlow(ThemeMode.Auto)
    val mode: StateFlow<ThemeMode> = _mode

    fun load(ctx: Context) {
        val saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        _mode.value = ThemeMode.entries.firstOrNull { it.name == saved } ?: ThemeMode.Auto
    }

    fun set(ctx: Context, mode: ThemeMode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode.name).apply()
        _mode.value = mode
    }
}
