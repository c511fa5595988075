package com.dralelio.smartvision.ui.reports

import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

import kotlin.coroutines.cancellation.CancellationException

/**
 * Выгружает трассировку в CSV и отдаёт файл на сохранение. По завершении
 * сбрасывает [traceBusyState].
 */
private suspend fun reportsScreenTraceExport(
    vm: ReportsViewModel,
    id: Long,
    exportState: MutableState<ExportFile?>,
    traceBusyState: MutableState<Long?>,
) {
    try {
        exportState.value = vm.traceCsv(id)
    } catch (e: CancellationException) {
        // Cancellation is rethrown unchanged, and finally still clears the busy marker.
        throw e
    } catch (e: ApiError) {
        // Unauthorized and suspended errors get no toast here.
        if (e !is ApiUnauthorized && e !is ApiSuspended) {
            Toasts.error(
                tr(
                    "Трассировка не выгрузилась: {message}",
                    "message" to e.message,
                )
            )
        }
    } finally {
        // This runs on success, API error, cancellation or any other exception, so the busy marker
        // never stays set.
        traceBusyState.value = null
    }
}
