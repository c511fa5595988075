package com.dralelio.smartvision.ui.buildings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Building
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton

import kotlinx.coroutines.CoroutineScope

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
        full = true,
        busy = busy.value,
    )
}
