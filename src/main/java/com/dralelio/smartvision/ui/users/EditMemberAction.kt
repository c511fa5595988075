package com.dralelio.smartvision.ui.users

class EditMemberAction(
    private val vm: UsersViewModel,
    private val member: com.dralelio.smartvision.data.api.Member,
) : () -> Unit {
    /**
     * Marks this member as the one being edited in the view model.
     */
    override fun invoke(
    ) = vm.setEditing(member)
}
