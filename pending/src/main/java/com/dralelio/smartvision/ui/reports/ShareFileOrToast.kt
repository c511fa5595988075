package com.dralelio.smartvision.ui.reports

import android.content.Context
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

/** Делимся выгрузкой; при ошибке показываем toast. */
suspend fun shareFileOrToast(context: Context, file: ExportFile) {
    try {
        shareFile(context, file)
    } catch (e: Exception) {
        // Falls back to the translated text only when the exception carries no message.
        Toasts.error(e.message ?: tr("Не удалось отправить файл"))
    }
}
