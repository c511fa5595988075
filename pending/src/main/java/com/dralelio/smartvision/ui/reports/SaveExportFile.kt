package com.dralelio.smartvision.ui.reports

import android.content.Context
import android.net.Uri
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.saveBytes

/** Сохраняем выгрузку по переданному uri; при ошибке показываем toast. */
suspend fun saveExportFile(context: Context, uri: Uri, file: ExportFile) {
    try {
        saveBytes(context, uri, file.bytes)
        // The success toast appears only if saveBytes returns without throwing.
        Toasts.ok(tr("Файл сохранён"))
    } catch (e: Exception) {
        Toasts.error(e.message ?: tr("Не удалось сохранить файл"))
    }
}
