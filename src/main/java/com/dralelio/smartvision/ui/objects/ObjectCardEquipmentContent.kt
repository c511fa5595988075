package com.dralelio.smartvision.ui.objects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.data.api.ObjCard

@Composable
internal fun ColumnScope.ObjectCardEquipmentContent(card: ObjCard, me: Me, vm: ObjectCardViewModel, editing: MutableState<Boolean>) {
    // The callbacks are remembered per vm, so recomposition passes EquipmentTree the same lambdas.
    // playing is null while nothing is playing.
    EquipmentTree(
        eq = card.equipment,
        canEdit = me.canEdit,
        playing = vm.source?.key(),
        onCamera = remember(vm) {
            { vm.play(ObjectRules.Source.Cam(it)) }

        },
        onChannel = remember(vm) {
            { vm.play(ObjectRules.Source.Channel(it)) }

        },
        onPull = remember(vm) {
            { vm.pull() }

        },
        onBind = remember() {
            { editing.value = true }

        },
    )
}
