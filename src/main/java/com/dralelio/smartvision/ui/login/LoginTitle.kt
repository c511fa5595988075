/*
 * Renders the login screen's heading text in the palette's main text color.
 */
package com.dralelio.smartvision.ui.login

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

@Composable
internal fun LoginTitle(
    short: Boolean,
    c: PanoColors,
) {
    Text(
        tr("Вход в Dralelio"),
        color = c.text,
        style = if (short) PanoType.screenTitle else PanoType.loginTitle,
    )
}
