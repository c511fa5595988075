/*
 * Runs a background update check and guides the user through offering, downloading and installing
 * a newer build. One phase state drives everything. The timed loop moves Idle to Prompt when the
 * manifest reports a newer version that was not skipped. The Prompt and Failed dialogs hand off to
 * startDownload, which reports Downloading progress, then Idle on success or Failed with a
 * message. Every dialog reads the same phase, so at most one is visible, and Idle renders nothing.
 */
package com.dralelio.smartvision.update

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Фоновая проверка. Старт с задержкой, повтор каждые 4 ч. */
private const val STARTUP_DELAY_MS = 10_000L
/**
 * 4 × 60 × 60 × 1000 = 14,400,000 ms between checks.
 */
private const val PERIOD_MS = 4L * 60 * 60 * 1000

/**
 * Проверка обновлений: периодически запрашивает манифест и показывает
 * диалоги предложения обновления, скачивания и ошибки.
 */
@Composable
fun UpdateHost() {
    val ctx = LocalContext.current
    val colors = Pano.colors
    // Download coroutines run in this scope, so they are cancelled when UpdateHost leaves the
    // composition.
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf<Phase>(Phase.Idle) }

    // Фоновая проверка (auto): старт с задержкой, далее каждые 4 ч.
    LaunchedEffect(Unit) {
        delay(STARTUP_DELAY_MS)
        while (true) {
            // Checks only while nothing is on screen, so an open prompt, download or error is
            // never replaced; a busy tick is skipped until the next period.
            if (phase is Phase.Idle) {
                // Any failure while fetching yields null and is ignored; the next attempt comes
                // one full period later.
                val info = runCatching { fetchManifest() }.getOrNull()
                // Skipping hides only that exact versionCode; a later release with a different
                // code prompts again.
                if (info != null && info.isNewer() && info.versionCode != skippedVersionCode(ctx)) {
                    phase = Phase.Prompt(info)
                }
            }
            delay(PERIOD_MS)
        }
    }

    // Binding phase to p gives a stable value for smart casts, since the delegated var could
    // change between reads.
    when (val p = phase) {
        is Phase.Prompt -> AlertDialog(
            onDismissRequest = { phase = Phase.Idle },
            title = { Text(tr("Доступна версия {version}", "version" to p.info.version), style = PanoType.sheetTitle) },
            text = {
                Column {
                    Text(
                        tr("Установлена: {VERSION_NAME}", "VERSION_NAME" to "3.3"),
                        color = colors.muted,
                        style = PanoType.small,
                    )
                    // Blank notes show neither the spacer nor the text.
                    if (p.info.notes.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(p.info.notes, color = colors.text, style = PanoType.note)
                    }
                }
            },
            confirmButton = {
                PanoButton(
                    trp("установка", "Обновить"),
                    { startDownload(scope, { phase = it }, ctx, p.info) },
                    variant = BtnVariant.Primary,
                    enabled = true,
                )
            },
            dismissButton = {
                PanoButton(
                    tr("Пропустить"),
                    {
                        // The code is stored before returning to Idle so the background loop will
                        // not offer this version again.
                        setSkippedVersionCode(ctx, p.info.versionCode)
                        phase = Phase.Idle
                    },
                    variant = BtnVariant.Ghost,
                    enabled = true,
                )
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = colors.pop,
            titleContentColor = colors.text,
            textContentColor = colors.muted,
        )
        is Phase.Downloading -> AlertDialog(
            onDismissRequest = { /* не закрываем во время скачивания */ },
            confirmButton = {},
            title = { Text(tr("Загрузка обновления"), style = PanoType.sheetTitle) },
            text = {
                Column {
                    // A negative progress falls through to the indeterminate bar below;
                    // startDownload itself only reports values clamped to 0..1.
                    if (p.progress >= 0f) {
                        LinearProgressIndicator(
                            progress = { p.progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.accent,
                            trackColor = colors.border,
                        )
                        Spacer(Modifier.height(6.dp))
                        // The fraction is truncated, e.g. 0.437 shows as "43 %".
                        Text("${(p.progress * 100).toInt()} %", color = colors.muted, style = PanoType.small)
                    } else {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.accent,
                            trackColor = colors.border,
                        )
                    }
                }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = colors.pop,
            titleContentColor = colors.text,
            textContentColor = colors.muted,
        )
        is Phase.Failed -> AlertDialog(
            onDismissRequest = { phase = Phase.Idle },
            title = { Text(tr("Не удалось обновить"), style = PanoType.sheetTitle) },
            text = { Text(p.message, color = colors.muted, style = PanoType.note) },
            confirmButton = {
                PanoButton(
                    tr("Повторить"),
                    { startDownload(scope, { phase = it }, ctx, p.info) },
                    variant = BtnVariant.Primary,
                    enabled = true,
                )
            },
            dismissButton = {
                PanoButton(tr("Закрыть"), { phase = Phase.Idle }, variant = BtnVariant.Ghost, enabled = true)
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = colors.pop,
            titleContentColor = colors.text,
            textContentColor = colors.muted,
        )
        Phase.Idle -> Unit
    }
}

/**
 * Shared by "Обновить" and "Повторить", so a retry restarts the whole download for the same info.
 * Phase changes go through setPhase because this function cannot write the composable's state
 * directly.
 */
private fun startDownload(
    scope: CoroutineScope,
    setPhase: (Phase) -> Unit,
    ctx: Context,
    info: UpdateInfo,
) {
    // Set before launching so the Downloading dialog replaces the prompt at once, starting at 0.
    setPhase(Phase.Downloading(info, 0f))
    scope.launch {
        // Any exception from the download, the permission request or the install ends in Failed; a
        // null message falls back to the translated "Ошибка загрузки".
        runCatching {
            // Reported fractions are clamped, e.g. 1.2 becomes 1.0 and -0.1 becomes 0.
            val apk = downloadApk(ctx, info) { f ->
                setPhase(Phase.Downloading(info, f.coerceIn(0f, 1f)))
            }
            // Permission is requested only when canInstall is false; installApk runs in both
            // cases.
            if (!canInstall(ctx)) requestInstallPermission(ctx)
            installApk(ctx, apk)
        }.onSuccess { setPhase(Phase.Idle) }
            .onFailure { setPhase(Phase.Failed(info, it.message ?: tr("Ошибка загрузки"))) }
    }
}
