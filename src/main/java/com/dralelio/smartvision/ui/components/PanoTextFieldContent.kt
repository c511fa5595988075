/*
 * Draws the frame of a single-line text field around editor content that the caller supplies. The
 * constructor captures the field's state and styling. Invoking the instance lays out a rounded,
 * bordered row: first a weighted box with the placeholder under the editor, then either a password
 * visibility toggle or the optional trailing slot. The toggle flips the shared reveal flag.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.PanoColors

internal class PanoTextFieldContent(
    private val enabled: Boolean,
    private val c: PanoColors,
    private val edge: Color,
    private val password: Boolean,
    private val trailing: (@Composable () -> Unit)?,
    private val value: String,
    private val placeholder: String,
    private val style: TextStyle,
    private val reveal: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .alpha(if (enabled) 1f else 0.6f)
                .clip(RoundedCornerShape(8.dp))
                .background(c.card2)
                .border(1.dp, edge, RoundedCornerShape(8.dp))
                .padding(start = 12.dp, end = if (password || trailing != null) 2.dp else 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text area take all the width the trailing element leaves free.
            Box(modifier = Modifier.weight(1f).padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                // The placeholder appears only while value is empty. It is drawn before inner, so
                // the editor stacks above it in the Box.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(placeholder, maxLines = 1, style = style.copy(color = c.muted))
                }
                inner()
            }
            // Password mode takes precedence: when password is true, trailing is not shown even if
            // it is non-null.
            if (password) {
                PanoIconButton(
                    icon = if (reveal.value) PanoIcons.eyeOff else PanoIcons.eye,
                    contentDescription = if (reveal.value) tr("Скрыть пароль") else tr("Показать пароль"),
                    onClick = { reveal.value = !reveal.value },
                    iconSize = 18.dp,
                )
            } else {
                trailing?.invoke()
            }
        }
    }
}
