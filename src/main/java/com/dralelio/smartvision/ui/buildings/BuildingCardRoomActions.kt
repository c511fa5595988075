/*
 * Renders the action buttons for one room: upload or replace its plan, add a mark, rename, remove
 * the plan and delete the room. No button does the work itself. Each one either launches the image
 * picker or writes this room into a MutableState supplied by the caller, and the caller reacts to
 * those states. The mark and remove-plan buttons appear only when room.hasPlan is true.
 */
package com.dralelio.smartvision.ui.buildings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.Room
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.icons.PanoIcons

internal class BuildingCardRoomActions(
    private val room: Room,
    private val vm: BuildingCardViewModel,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val addingMark: MutableState<Boolean>,
    private val renaming: MutableState<Room?>,
    private val deletingPlan: MutableState<Room?>,
    private val deletingRoom: MutableState<Room?>,
) {
    @Composable
    fun RowScope.invoke() {
        // One picker button covers both cases. hasPlan only changes its label, and it shows a
        // loading state while vm.uploading is true.
        val planLabel = if (room.hasPlan) tr("Заменить план") else tr("Загрузить план")
        PanoButton(
            text = planLabel,
            onClick = { picker.launch("image/*") },
            small = true,
            icon = PanoIcons.doc,
            loading = vm.uploading,
        )
        if (room.hasPlan) {
            PanoButton(
                text = tr("Метка"),
                onClick = { addingMark.value = true },
                small = true,
                icon = PanoIcons.plus,
            )
        }
        // Keyed on room so the click lambda is rebuilt when a different room is passed, rather
        // than keeping the earlier one.
        val onOpenRename = remember(room) { { openRename(room) } }
        PanoButton(text = tr("Переименовать"), onClick = onOpenRename, small = true)
        if (room.hasPlan) {
            val onOpenDeletePlan = remember(room) { { openDeletePlan(room) } }
            PanoButton(
                text = tr("Снять план"),
                onClick = onOpenDeletePlan,
                variant = BtnVariant.Ghost,
                small = true,
            )
        }
        val onOpenDeleteRoom = remember(room) { { openDeleteRoom(room) } }
        PanoButton(
            text = tr("Удалить"),
            onClick = onOpenDeleteRoom,
            variant = BtnVariant.Ghost,
            small = true,
        )
    }

    /**
     * Setting the state to a room marks that room as the rename target. The delete helpers below
     * work the same way for their own states.
     */
    private fun openRename(room: Room) {
        renaming.value = room
    }

    private fun openDeletePlan(room: Room) {
        deletingPlan.value = room
    }

    private fun openDeleteRoom(room: Room) {
        deletingRoom.value = room
    }
}
