package com.dralelio.smartvision.ui.users

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dralelio.smartvision.data.api.Member

/**
 * The click action is remembered per vm and member, so a different member at this index gets a
 * fresh action.
 */
@Composable
fun UsersScreenItem(scope: LazyItemScope, index: Int, items: List<Member>, vm: UsersViewModel) {
    val member = items[index]
    val editable = vm.editable(member)
    // Opens the member for editing when the row is clicked
    val action: () -> Unit = remember(vm, member) { { vm.editing = member } }
    MemberRow(
        member,
        editable,
        action
    )
}
