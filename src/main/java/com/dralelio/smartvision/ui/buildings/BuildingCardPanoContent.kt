/*
 * Renders a building card's room section inside a Column: an empty-state notice or a row of room
 * chips, then the selected room's plan with camera marks, then action chips for editors only. All
 * UI state it changes sits in MutableState holders passed in by the caller, so writing arranging,
 * watching or markSheet drives the caller's sheets and dialogs. invoke extends ColumnScope, so it
 * must run inside a Column's content.
 */
package com.dralelio.smartvision.ui.buildings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.data.api.Room
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.icons.PanoIcons

/** Содержимое карточки здания: помещения, план выбранного помещения и кнопки управления. */
internal class BuildingCardPanoContent(
    private val vm: BuildingCardViewModel,
    private val me: Me,
    private val arranging: MutableState<Boolean>,
    private val watching: MutableState<Camera?>,
    private val markSheet: MutableState<Int?>,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val addingMark: MutableState<Boolean>,
    private val renaming: MutableState<Room?>,
    private val deletingPlan: MutableState<Room?>,
    private val deletingRoom: MutableState<Room?>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // Пустое состояние, если помещений нет, иначе ряд чипов помещений.
        if (vm.rooms.isEmpty()) {
            // Only editors get the second text; for everyone else it is null.
            EmptyState(
                tr("Помещений нет"),
                if (me.canEdit) tr("Добавьте помещение и загрузите план этажа: камеры встанут на план метками.") else null,
                PanoIcons.build,
            )
        } else {
            ChipRow { with(BuildingCardRoomChips(vm, arranging)) { invoke() } }
        }

        // План выбранного помещения с метками камер.
        val current = vm.room
        // Kept in a local so the null check smart-casts and the plan, the click lambda and the
        // action row all use the same Room.
        if (current != null) {
            RoomPlan(
                vm,
                current,
                me.canEdit,
                arranging.value,
                { arranging.value = it },
                { i -> onMarkClick(current, i) },
            )
        }

        // Кнопки управления помещением — только для редакторов.
        if (current != null && me.canEdit) {
            ChipRow { with(BuildingCardRoomActions(current, vm, picker, addingMark, renaming, deletingPlan, deletingRoom)) { invoke() } }
        }
    }

    private fun onMarkClick(current: Room, i: Int) {
        // An index outside marks returns without effect. Example: a mark with cameraId 5 opens the
        // camera whose id is 5; with a null cameraId or no such camera, an editor gets markSheet
        // set to i.
        val mark = current.marks.getOrNull(i) ?: return
        val cameraId = mark.cameraId
        val target = if (cameraId != null) vm.cameras.firstOrNull { it.id == cameraId } else null
        when {
            target != null -> watching.value = target
            me.canEdit -> markSheet.value = i
            // камера метки не найдена — без прав на правку ничего не делаем.
        }
    }
}
