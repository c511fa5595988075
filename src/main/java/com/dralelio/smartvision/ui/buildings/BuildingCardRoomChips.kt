/*
 * Renders one chip per room in the view model. Each chip is labelled with an optional floor prefix
 * plus the room name and is highlighted when its id equals vm.roomId. Clicking a chip writes its
 * id into vm.roomId and turns off the shared arranging flag.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.Room
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoChip

internal class BuildingCardRoomChips(
    private val vm: BuildingCardViewModel,
    private val arranging: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        vm.rooms.forEach { room ->
            val label = buildString {
                // A blank floor drops the prefix, leaving only the room name.
                if (room.floor.isNotBlank()) append(tr("{floor} эт · ", "floor" to room.floor))
                append(room.name)
            }
            val selected = room.id == vm.roomId
            val onClick = remember(vm, room) { { selectRoom(room) } }
            PanoChip(label = label, selected = selected, onClick = onClick)
        }
    }

    private fun selectRoom(room: Room) {
        vm.roomId = room.id
        arranging.value = false
    }
}
