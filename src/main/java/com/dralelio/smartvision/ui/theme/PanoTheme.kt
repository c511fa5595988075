package com.dralelio.smartvision.ui.theme

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Applies the saved [ThemeMode] (Auto follows the phone), provides the palette to [Pano.colors]
 * and gives Material3 parts (dialogs, pickers, progress) a colour scheme from the same palette.
 */
@Composable
fun PanoTheme(content: @Composable () -> Unit) {
    val mode by ThemeStore.mode.collectAsState()
    val dark = when (mode) {
        ThemeMode.Auto -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    val c = if (dark) DarkColors else LightColors
    val resolver = LocalContext.current.contentResolver
    val reduced = Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val scheme = base.copy(
        primary = c.accent, onPrimary = Color.White, background = c.bg, onBackground = c.text,
        surface = c.pop, onSurface = c.text, surfaceVariant = c.card2, onSurfaceVariant = c.muted,
        surfaceContainerHigh = c.pop, outline = c.border2, error = c.red,
    )
    CompositionLocalProvider(localPanoColors provides c, localReducedMotion provides reduced) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
