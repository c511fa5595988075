/*
 * Renders the primary save button of the object edit sheet and is invoked inside a RowScope. The
 * instance holds the sheet's coroutine scope, app, card and save callback, plus the state holders
 * for every form field. On a tap it passes all of them to objectEditSheetSave. Because the button
 * reads busy during composition, it recomposes and stays disabled for as long as busy holds true.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton

// Содержимое ряда кнопок ObjectEditSheet: кнопка «Сохранить».
class ObjectEditSheetSaveRow(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val app: com.dralelio.smartvision.DralelioApp,
    private val card: com.dralelio.smartvision.data.api.ObjCard?,
    private val onSaved: ((Long?) -> Unit),
    private val cams: SnapshotStateList<Long>,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val kind: androidx.compose.runtime.MutableState<String>,
    private val code: androidx.compose.runtime.MutableState<String>,
    private val subtitle: androidx.compose.runtime.MutableState<String>,
    private val note: androidx.compose.runtime.MutableState<String>,
    private val lat: androidx.compose.runtime.MutableState<String>,
    private val lon: androidx.compose.runtime.MutableState<String>,
    private val choices: androidx.compose.runtime.MutableState<com.dralelio.smartvision.data.api.ObjChoices?>,
    private val tracker: androidx.compose.runtime.MutableState<Long?>,
    private val trunk: androidx.compose.runtime.MutableState<Long?>,
) {
    @Composable
    operator fun RowScope.invoke() {
            PanoButton(
                tr("Сохранить"),
                remember(scope, app, card, onSaved) {
                {
                            // The remembered lambda is rebuilt only when scope, app, card or
                            // onSaved changes. The field holders are not keys, so it keeps the
                            // holders of the instance that built it. Since it passes the holders
                            // themselves, it still reads their current values at tap time.
                            objectEditSheetSave(
                                cams,
                                scope,
                                name,
                                error,
                                busy,
                                kind,
                                code,
                                subtitle,
                                note,
                                lat,
                                lon,
                                choices,
                                tracker,
                                trunk,
                                app,
                                card,
                                onSaved,
                            )
                }
                },
                Modifier,
                BtnVariant.Primary,
                true,
                enabled = !busy.value,
            )
    }

}
