/*
 * Builds the Save button for a camera edit form. On click it checks the RTSP address and SLA text
 * held in Compose states, writes an error message into errorState when a check fails, and
 * otherwise passes the trimmed field values to CamerasViewModel.save together with onBack.
 */
package com.dralelio.smartvision.ui.cameras

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton

internal class CameraEditSaveAction(
    private val slaState: MutableState<String>,
    private val rtspState: MutableState<String>,
    private val model: CamerasViewModel,
    private val id: Long,
    private val nameState: MutableState<String>,
    private val locationState: MutableState<String>,
    private val healthState: MutableState<String>,
    private val activeState: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val errorState: MutableState<String>,
) {
    @Composable
    fun invoke(scope: RowScope) {
        val title = tr("Сохранить")
        val variant = BtnVariant.Primary
        // The lambda reads each state's value only when clicked, so it always saves the current
        // field contents even though it is remembered.
        val onClick =
            remember(
                slaState,
                rtspState,
                model,
                id,
                nameState,
                locationState,
                healthState,
                activeState,
                onBack,
            ) {
                {
                    // A comma is accepted as the decimal separator: "99,5" becomes 99.5, and text
                    // that does not parse gives null.
                    val d = slaState.value.replace(',', '.').toDoubleOrNull()
                    when {
                        // The RTSP check runs first, so a blank address shows only its own
                        // message.
                        rtspState.value.isBlank() -> errorState.value = tr("Укажите адрес RTSP")

                        // Zero is rejected and 100 is accepted: "0" fails, "100" passes.
                        d == null || d <= 0 || d > 100 -> errorState.value = tr("SLA: число от 0 до 100")

                        else ->
                            model.save(
                                id,
                                nameState.value.trim(), locationState.value.trim(),
                                rtspState.value.trim(), healthState.value.trim(),
                                d, activeState.value, onBack,
                            )
                    }
                }
            }
        // The button is always enabled; all validation happens inside the click handler.
        PanoButton(
            title,
            onClick,
            variant = variant,
            enabled = true,
        )
    }
}
