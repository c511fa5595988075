package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.data.api.Retranslator

@Composable
fun LazyItemScope.RetransStateItem(
    row: Retranslator,
    me: Me,
    vm: RetransCardViewModel,
    confirmRewind: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // Rewind and delete only raise confirmation flags, while toggle goes straight to the view
    // model. Handlers are remembered to stay stable across recompositions.
    StateCard(
        r = row,
        canEdit = me.canEdit,
        onToggle = remember(vm) { { on -> vm.toggle(on) } },
        onRewind = remember { { confirmRewind.value = true } },
        onDelete = remember { { confirmDelete.value = true } },
    )
}
