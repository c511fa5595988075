package com.dralelio.smartvision.ui.users

class ReloadUsers(
    private val vm: UsersViewModel,
) : suspend () -> Unit {
    /**
     * Suspends until vm.reload finishes, so the caller can await the refresh.
     */
    override suspend fun invoke(
    ) = vm.reload()
}
