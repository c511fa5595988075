/*
 * Callable composable that shows a tinted button for a tracker's first video channel. Whether it
 * appears depends on ObjectRules.canChannel, applied to the tracker's hasVideo and online flags.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton

// Кнопка канала трекера — видна только если трекер онлайн и с видеомодулем.
class EquipmentTreeChannelButton(
    private val t: com.dralelio.smartvision.data.api.EqTracker,
    private val onChannel: ((Int) -> Unit),
) {
    @Composable
    operator fun invoke() {
            if (ObjectRules.canChannel(t.hasVideo, t.online)) {
                // remember keyed on onChannel keeps the same wrapper lambda across recompositions.
                // A tap always passes channel 1.
                PanoButton(tr("Канал 1"), remember(onChannel) { { onChannel(1) } }, Modifier, BtnVariant.Tinted, true)
            }
    }

}
