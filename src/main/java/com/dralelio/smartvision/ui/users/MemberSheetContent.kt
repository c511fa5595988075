/*
 * Renders the body of a sheet for editing one member: a role selector, an active toggle, a
 * new-password field with its error note, and a button that changes the password. All mutable
 * state lives in MutableState objects the caller passes in, so the caller sees every change the
 * sheet makes. Role and activation changes go straight to the view model, except that turning a
 * member off only raises confirmOff. The password change runs in the given scope, using busy and
 * error to report progress and failure.
 */
package com.dralelio.smartvision.ui.users

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.components.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is supplied by the caller; the sheet writes to password, error, confirmOff and busy.
 */
class MemberSheetContent(
    private val roles: List<Pair<String, String>>,
    private val member: com.dralelio.smartvision.data.api.Member,
    private val vm: UsersViewModel,
    private val password: MutableState<String>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val confirmOff: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        FormLabel(tr("Роль"))
        PanoSegmented(
            options = roles,
            selected = member.role,
            onSelect = remember(
                member,
                vm,
            ) {
                {
                    // Picking the role the member already has makes no call.
                    if (it != member.role) vm.setRole(
                        member,
                        it
                    )
                }
            },
        )
        // The switch reads member.isActive rather than the tap, so it does not change until the
        // member itself does.
        ToggleRow(
            title = tr("Может входить"),
            checked = member.isActive,
            onChange = remember(
                vm,
                member,
            ) {
                {
                    // switching off is confirmed in a separate dialog
                    if (it) vm.setActive(
                        member,
                        true,
                    ) else confirmOff.value = true
                }
            },
            hint = tr("без этого вход в кабинет и в приложения закрыт; действия в журналах сохраняются"),
        )
        FormLabel(tr("Новый пароль"))
        PanoTextField(
            value = password.value,
            onValueChange = remember(
                password,
                error,
            ) {
                {
                    // Any edit clears the previous error, so an old message never stays under new
                    // input.
                    password.value = it
                    error.value = null
                }
            },
            password = true,
            placeholder = tr("не короче 8 знаков"),
        )
        // The error note appears only while error holds a message.
        error.value?.let { Note(text = it, kind = NoteKind.Err) }
        // Enabled only when the field has a non-space character, so "   " keeps it off; the length
        // hint is not checked here.
        PanoButton(
            text = tr("Сменить пароль"),
            onClick = remember(
                scope,
                vm,
                member,
                password,
                error,
            ) {
                {
                    // Set before launching so loading shows at once; the finally block clears it
                    // after success or failure.
                    busy.value = true
                    scope.launch {
                        try {
                            vm.setPassword(
                                member,
                                password.value,
                            )
                            // Cleared only on success; after an ApiError the typed password stays
                            // for correction.
                            password.value = ""
                            Toasts.ok(tr("Пароль изменён"))
                        } catch (e: ApiError) {
                            error.value = e.message
                        } finally {
                            busy.value = false
                        }
                    }
                }
            },
            enabled = password.value.isNotBlank(),
            loading = busy.value,
            fullWidth = true,
        )
        Note(
            text = tr(
                "Пароль передайте человеку сами. Телефоны, на которых вход уже выполнен, останутся в системе.",
            ),
            kind = NoteKind.Plain,
        )
    }
}
