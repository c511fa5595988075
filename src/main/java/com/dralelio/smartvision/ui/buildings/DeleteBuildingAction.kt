package com.dralelio.smartvision.ui.buildings

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.Building
import com.dralelio.smartvision.data.api.buildingDelete
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

/**
 * Удаление текущего здания.
 *
 * Один suspend-вызов удаления с тостом результата и переходом на [onDeleted]; при ошибке API —
 * тост с её текстом.
 */
class DeleteBuildingAction(
    private val app: DralelioApp,
    private val building: Building,
    private val onDeleted: () -> Unit,
) {
    suspend fun run() {
        try {
            // The success toast and onDeleted run only if this call did not throw. Only ApiError
            // is caught; other exceptions propagate to the caller.
            app.api.buildingDelete(building.id)
            Toasts.ok(tr("Здание удалено"))
            onDeleted()
        } catch (e: ApiError) {
            // The API error message may be null, so a generic text is shown instead.
            Toasts.error(e.message ?: tr("Не удалось"))
        }
    }
}
