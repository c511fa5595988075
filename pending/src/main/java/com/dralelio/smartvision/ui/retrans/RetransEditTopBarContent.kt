package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the edit form's state holders so the top bar can trigger a save without taking each field
 * as a separate composable parameter.
 */
private class RetransEditTopBarContent(
    private val id: Long?,
    private val scope: CoroutineScope,
    private val app: DralelioApp,
    private val onSaved: (Long) -> Unit,
    private val loaded: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val error: MutableState<String>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val protocol: MutableState<String>,
    private val dispatcher: MutableState<String>,
    private val reauth: MutableState<String>,
    private val ipsVersion: MutableState<String>,
    private val note: MutableState<String>,
    private val allTrackers: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val clearPassword: MutableState<Boolean>,
    private val compositionKnown: MutableState<Boolean>,
    private val chosen: MutableState<Set<Long>>,
    private val busy: MutableState<Boolean>
) {
    // Save/create button in the top bar, shown only once the form data has been loaded.
    @Composable
    operator fun RowScope.invoke() {
        if (loaded.value) {
            // A null id means a new record, so the button reads as create rather than save.
            val saveLabel = if (id == null) tr("Создать") else tr("Сохранить")
            // Only the plain values are remember keys; the form fields are passed as MutableState
            // holders, so editing them does not rebuild the click lambda.
            val onClick: () -> Unit = remember(scope, app, id, onSaved) {
                { retransEditScreenSave(scope, name, error, host, port, protocol, dispatcher, reauth, ipsVersion, note, allTrackers, password, clearPassword, compositionKnown, chosen, busy, app, id, onSaved) }
            }
            // The button shows loading while busy is true.
            PanoButton(
                label = saveLabel,
                onClick = onClick,
                variant = BtnVariant.Primary,
                enabled = true,
                loading = busy.value,
            )
        }
    }
}
