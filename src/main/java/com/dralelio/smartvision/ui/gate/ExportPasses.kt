package com.dralelio.smartvision.ui.gate

import android.content.Context
import android.net.Uri

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.saveBytes
import com.dralelio.smartvision.ui.components.Toasts
import kotlin.coroutines.cancellation.CancellationException

/**
 * Failures are shown as a toast and never thrown to the caller; a cancellation goes on to it.
 */
suspend fun exportPasses(context: Context, uri: Uri, vm: GateCardViewModel) {
    try {
        val bytes = DralelioApp.instance.api.getBytes(
            "/api/gate/passes/export/?checkpoint=" + vm.id,
            timeoutSec = 60L
        )
        // Runs only after the whole download succeeds.
        saveBytes(context, uri, bytes)
        Toasts.ok(tr("Список сохранён"))
    } catch (e: CancellationException) {
        // Leaving the screen cancels the export; that is no failure to report.
        throw e
    } catch (e: Exception) {
        // Uses the translated fallback when the exception has no message.
        Toasts.error(e.message ?: tr("Не удалось выгрузить список"))
    }
}
