package com.dralelio.smartvision.ui.geofences

import android.content.Context
import android.net.Uri

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.geofenceExport
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.saveBytes
import com.dralelio.smartvision.ui.components.Toasts
import kotlin.coroutines.cancellation.CancellationException

// Выгрузка зон в выбранный пользователем файл.
internal class ZoneExporter(private val ctx: Context, private val uri: Uri) {
    suspend fun export() {
        // A failed fetch or save ends in an error toast and is not rethrown. The success toast
        // appears only after the bytes are saved.
        try {
            val bytes = DralelioApp.instance.api.geofenceExport()
            saveBytes(ctx, uri, bytes)
            Toasts.ok(tr("Зоны выгружены"))
        } catch (e: CancellationException) {
            // Leaving the screen cancels the export; that is no failure to report.
            throw e
        } catch (e: Exception) {
            Toasts.error(e.message ?: tr("Не удалось выгрузить"))
        }
    }
}
