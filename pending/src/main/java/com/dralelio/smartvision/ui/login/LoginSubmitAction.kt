package com.dralelio.smartvision.ui.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.LoginError
import kotlinx.coroutines.CoroutineScope

// Ссылка на submit экрана входа со всем нужным ему состоянием.
internal class LoginSubmitAction(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val waitSec: MutableIntState,
    private val url: MutableState<String>,
    private val error: MutableState<String?>,
    private val errKind: MutableState<LoginError.Kind>,
    private val showServer: MutableState<Boolean>,
    private val app: DralelioApp,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val passFocus: FocusRequester,
) : () -> Unit {
    /**
     * Passes the state holders themselves, not their values, so each press sees the latest field
     * contents, and a remembered instance never goes stale across recompositions.
     */
    override fun invoke() = submit(focus, scope, busy, waitSec, url, error, errKind, showServer, app, user, pass, passFocus)
}
