/*
 * Renders the muted note for the login screen saying the web-account credentials apply here and
 * the sign-in is remembered on this phone.
 */
package com.dralelio.smartvision.ui.login

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

@Composable
internal fun LoginNote(c: PanoColors) {
    // Color comes from the palette passed in, not a global theme.
    Text(
        tr("Логин и пароль те же, что в веб-кабинете. Вход запомнится на этом телефоне."),
        color = c.muted,
        style = PanoType.note,
    )
}
