/*
 * Reads the file picked at uri and uploads it as the plan of room r through vm.uploadPlan; any
 * exception while reading or uploading becomes an error toast, with fallback text when the
 * exception has no message.
 */
package com.dralelio.smartvision.ui.buildings

import android.content.Context
import android.net.Uri
import com.dralelio.smartvision.data.api.Room
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.readPicked
import com.dralelio.smartvision.ui.components.Toasts

/** Загрузка файла плана этажа: читаем байты из picker-Uri → vm.uploadPlan. */
internal class PlanUpload(
    private val ctx: Context,
    private val uri: Uri,
    private val vm: BuildingCardViewModel,
    private val r: Room,
) {
    suspend fun run() {
        try {
            // не больше 12 МБ
            val file = readPicked(ctx, uri, PLAN_MAX_BYTES)
            vm.uploadPlan(r, file.name, file.mime, file.bytes)
        } catch (e: Exception) {
            Toasts.error(e.message ?: tr("Не удалось прочитать файл"))
        }
    }
}
