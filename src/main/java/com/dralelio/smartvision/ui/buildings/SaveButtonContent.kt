package com.dralelio.smartvision.ui.buildings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.Building
import com.dralelio.smartvision.data.api.buildingSave
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.Toasts

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Кнопка «Сохранить»/«Добавить» в подвале модалки здания.
 *
 * По нажатию вызывает [save] с текущими полями формы; пока идёт запрос, кнопка показывает
 * крутилку.
 */
@Composable
internal fun androidx.compose.foundation.layout.RowScope.SaveButtonContent(
    building: Building?,
    scope: CoroutineScope,
    app: DralelioApp,
    onSaved: (Long?) -> Unit,
    name: MutableState<String>,
    error: MutableState<String?>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    busy: MutableState<Boolean>,
    desc: MutableState<String>,
    address: MutableState<String>,
    source: MutableState<String>,
    precision: MutableState<String>,
    active: MutableState<Boolean>,
) {
    // A null building means a new one, so the label switches between add and save. The state
    // holders themselves go to save, not their values, so it reads the fields as they are at click
    // time.
    PanoButton(
        if (building == null) tr("Добавить") else tr("Сохранить"),
        onClick = {
            save(
                scope, name, error, lat, lon, busy, desc, address, source, precision,
                active, app, building, onSaved,
            )
        },
        variant = BtnVariant.Primary,
        fullWidth = true,
        loading = busy.value,
    )
}

/**
 * Checks the form and sends it: a new building when [building] is null, else its update. What
 * stops the save shows in [error]; [busy] holds the button's spinner until the server answers, so
 * one form is not sent twice. [onSaved] gets the saved building's id.
 */
internal fun save(
    scope: CoroutineScope,
    name: MutableState<String>,
    error: MutableState<String?>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    busy: MutableState<Boolean>,
    desc: MutableState<String>,
    address: MutableState<String>,
    source: MutableState<String>,
    precision: MutableState<String>,
    active: MutableState<Boolean>,
    app: DralelioApp,
    building: Building?,
    onSaved: (Long?) -> Unit,
) {
    if (name.value.isBlank()) { error.value = tr("Укажите название здания"); return }
    // Typed coordinates may use a comma as the decimal separator.
    val la = lat.value.replace(',', '.').toDoubleOrNull()
    val lo = lon.value.replace(',', '.').toDoubleOrNull()
    if (la == null || lo == null) {
        error.value = tr("Укажите точку: адрес, карта или «Моё местоположение»")
        return
    }
    // A point at exactly 0,0 counts as unset.
    if (la !in -90.0..90.0 || lo !in -180.0..180.0 || (la == 0.0 && lo == 0.0)) {
        error.value = tr("Координаты вне допустимых значений")
        return
    }
    busy.value = true; error.value = null
    val form = mapOf(
        "name" to name.value.trim(), "description" to desc.value.trim(), "address" to address.value.trim(),
        "lat" to String.format(Locale.US, "%.6f", la), "lon" to String.format(Locale.US, "%.6f", lo),
        "source" to source.value, "precision" to precision.value, "is_active" to active.value,
    )
    scope.launch {
        try {
            val saved = app.api.buildingSave(building?.id, form)
            Toasts.ok(if (building == null) tr("Здание добавлено") else tr("Сохранено"))
            onSaved((saved ?: building)?.id)
        } catch (e: ApiError) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}
