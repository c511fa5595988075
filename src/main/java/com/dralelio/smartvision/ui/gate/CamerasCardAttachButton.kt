/*
 * Renders a primary button that attaches the chosen camera to this gate card in the chosen
 * direction, using state owned by the caller. The button is disabled while no camera is selected,
 * and a click in that case does nothing. Otherwise a coroutine in the supplied scope calls the
 * attach endpoint, then closes the attach mode and reloads the card and the camera choices. An
 * ApiError is shown as a toast instead.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.gateCamAttach
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.CamerasCardAttachButton(
    scope: CoroutineScope,
    card: GateCard,
    vm: GateCardViewModel,
    camId: MutableState<Long?>,
    dir: MutableState<String>,
    attaching: MutableState<Boolean>,
) {
    PanoButton(
        text = tr("Привязать"),
        onClick = {
            val id = camId.value ?: return@PanoButton
            scope.launch {
                try {
                    DralelioApp.instance.api.gateCamAttach(card.row.id, id, dir.value)
                    Toasts.ok(tr("Камера привязана"))
                    // The attaching flag is cleared only after the call succeeds, so a failed
                    // attempt keeps the caller's selection for a retry.
                    attaching.value = false
                    vm.loadCard()
                    vm.loadCameraChoices()
                } catch (e: ApiError) {
                    Toasts.error(e.message ?: tr("Не удалось"))
                }
            }
        },
        modifier = Modifier,
        variant = BtnVariant.Primary,
        true,
        enabled = camId.value != null,
    )
}
