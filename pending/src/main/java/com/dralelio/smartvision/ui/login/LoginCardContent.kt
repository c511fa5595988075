package com.dralelio.smartvision.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.LoginError
import kotlinx.coroutines.CoroutineScope

/**
 * Written into the address field by the reset callback below.
 */
private const val DEFAULT_BASE = "https://cameras.example"

// Форма входа: поля привязаны к состоянию экрана.
@Composable
internal fun LoginCardContent(
    passFocus: FocusRequester,
    focus: FocusManager,
    scope: CoroutineScope,
    app: DralelioApp,
    url: MutableState<String>,
    errKind: MutableState<LoginError.Kind>,
    error: MutableState<String?>,
    showServer: MutableState<Boolean>,
    user: MutableState<String>,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
    waitSec: MutableIntState,
) {
    LoginCard(
        url.value,
        remember<(String) -> Unit> {
            { it ->
                url.value = it
                // Ошибку адреса сбрасываем, как только адрес правят.
                if (errKind.value == LoginError.Kind.BadUrl) error.value = null
            }
        },
        showServer.value,
        user.value,
        remember<(String) -> Unit> {
            { it ->
                user.value = it
                // Ошибку лимита не сбрасываем правкой полей.
                if (errKind.value != LoginError.Kind.Rate) error.value = null
            }
        },
        pass.value,
        remember<(String) -> Unit> {
            { it ->
                pass.value = it
                // Same rule as the login field: editing clears any error except the rate limit.
                if (errKind.value != LoginError.Kind.Rate) error.value = null
            }
        },
        error.value,
        errKind.value,
        busy.value,
        passFocus,
        remember(focus, scope, app) {
            // Keyed only on focus, scope and app: the states are stable holders, so a new action
            // is built only when one of those three changes.
            LoginSubmitAction(focus, scope, busy, waitSec, url, error, errKind, showServer, app, user, pass, passFocus)
        },
        remember<() -> Unit> {
            { url.value = DEFAULT_BASE }
        },
    )
}
