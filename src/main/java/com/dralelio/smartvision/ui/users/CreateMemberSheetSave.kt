package com.dralelio.smartvision.ui.users

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts the shared save function into a plain click handler; the states are passed along, so
 * their values are read on each click.
 */
class CreateMemberSheetSave(
    private val scope: CoroutineScope,
    private val username: MutableState<String>,
    private val error: MutableState<String?>,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val vm: UsersViewModel,
    private val onClose: () -> Unit,
    private val role: MutableState<String>,
) : () -> Unit {
    override fun invoke() = save(scope, username, error, password, busy, vm, onClose, role)
}
