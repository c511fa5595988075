/*
 * Shows the object card's timeline band plus a hint row with a LIVE button, all tied to the view
 * model's cursor. The band's available width goes into vm.tlWidthDp, and a point picked on the
 * band becomes vm.cursor.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

class ObjectCardTimelineContent(
    private val vm: ObjectCardViewModel,
    private val boot: Bootstrap?,
    private val colors: PanoColors,
) {
    /**
     * Полоса шкалы с курсором; ширина полосы передаётся в модель.
     * Пока курсор выставлен, кнопка LIVE сбрасывает его.
     */
    @Composable
    fun ColumnScope.Content() {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // maxWidth.value is that width as a plain dp Float, for example 360f for a 360 dp wide
            // column.
            vm.tlWidthDp = maxWidth.value
            val tl = vm.timeline
            // A spinner stands in until the timeline is loaded, and missing state titles become an
            // empty map.
            if (tl == null) PanoSpinner(tr("Загрузка шкалы"))
            else TimelineBand(tl, vm.cursor, boot?.stateTitles ?: emptyMap(), { vm.cursor = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the hint take the remaining row width, so the LIVE button stays at
            // the end.
            Text(
                tr("Шкала перематывает карту, не видео"),
                color = colors.muted,
                style = PanoType.small,
                modifier = Modifier.weight(1f),
            )
            if (vm.cursor != null) {
                PanoButton("LIVE", { vm.cursor = null }, Modifier, BtnVariant.Tinted, true)
            }
        }
    }
}
