/*
 * Callable composable that shows a tinted, enabled button with a plus icon and a translated label
 * only when canEdit is set; tapping it calls onPull unchanged.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.icons.PanoIcons

// Кнопка «Камеры» — только если объект можно редактировать.
class EquipmentTreeCamerasButton(
    private val canEdit: Boolean,
    private val onPull: (() -> Unit),
) {
    @Composable
    operator fun invoke() {
            if (canEdit) {
                PanoButton(tr("Камеры"), onPull, Modifier, BtnVariant.Tinted, true, icon = PanoIcons.plus)
            }
    }

}
