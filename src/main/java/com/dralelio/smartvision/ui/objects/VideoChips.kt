/*
 * Emits a chip per object camera, then one per recorder channel counting from one; tapping a chip
 * asks the view model to play that source, and a chip is selected when its source equals the
 * current source.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.CardTracker
import com.dralelio.smartvision.data.api.ObjCard
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.objects.ObjectRules.Source

/** Чипы источников медиа: камеры объекта и каналы регистратора. Online канала
 *  берётся из трекера. */
@Composable
internal fun RowScope.VideoChips(card: ObjCard, channels: Int, vm: ObjectCardViewModel, tracker: CardTracker?) {
    card.cameras.forEach { cam ->
        val source = Source.Cam(cam.id)
        val on = vm.source == source
        PanoChip(
            label = cam.name,
            selected = on,
            onClick = remember(vm, cam) {
                { vm.play(Source.Cam(cam.id)) }

            },
            leading = PanoIcons.cam,
        )
    }
    // The range is empty when channels is zero or negative, so no channel chips appear; channels =
    // 3 gives chips 1, 2 and 3.
    for (ch in 1..channels) {
        val source = Source.Channel(ch)
        val on = vm.source == source
        // Every channel chip gets the same tracker flag; a null tracker or a null online value
        // counts as offline.
        val online = tracker?.online == true
        PanoChip(
            label = tr("Канал {ch}", "ch" to ch),
            selected = on,
            onClick = remember(vm, ch) {
                { vm.play(Source.Channel(ch)) }

            },
            online = online,
        )
    }
}
