/*
 * A styled text field built on BasicTextField, plus FormLabel, the uppercase caption placed above
 * it. PanoTextField holds a reveal flag and a focus requester, picks the text style, masking and
 * keyboard options, and passes its decoration to PanoTextFieldContent. That content gets the
 * reveal state, so its toggle can flip the masking. The caller owns value and must apply
 * onValueChange for typing to show.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import com.dralelio.smartvision.ui.theme.Mono
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** Small caption above a form field. */
@Composable
fun FormLabel(text: String) {
    Text(text.uppercase(), color = Pano.colors.muted, style = PanoType.label, modifier = Modifier.padding(top = 6.dp))
}

/**
 * The app's text field, drawn by [PanoTextFieldContent]. [invalid] paints the edge red; [password]
 * hides the text behind a show/hide toggle; [onImeAction] runs on the keyboard's action key.
 */
@Composable
fun PanoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    invalid: Boolean = false,
    enabled: Boolean = true,
    mono: Boolean = false,
    password: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    capitalize: Boolean = false,
    autoFocus: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = Pano.colors
    // The reveal flag is remembered per field, so masking stays where the user left it across
    // recompositions. It starts hidden.
    val reveal = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the field enters the composition, not on each
    // recomposition. Any throw from requestFocus is caught and dropped.
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Mono text takes the mono12 style with the Mono family at the body's font size, so it matches
    // ordinary fields in size. Either style is then coloured with the theme's text colour.
    val style = (if (mono) PanoType.mono12.copy(fontFamily = Mono, fontSize = PanoType.body.fontSize) else PanoType.body)
        .copy(color = c.text)
    // A password field always asks for the password keyboard, whatever keyboardType says, and
    // stays masked until reveal is set. onAny sends every IME action to onImeAction, whichever
    // imeAction was chosen; with a null callback the key does nothing here. The edge is red when
    // invalid, otherwise the normal border.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.focusRequester(focus),
        enabled = enabled,
        textStyle = style,
        singleLine = singleLine,
        minLines = minLines,
        cursorBrush = SolidColor(c.accent),
        visualTransformation = if (password && !reveal.value) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalize) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
            keyboardType = if (password) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onAny = { onImeAction?.invoke() }),
        decorationBox = { inner ->
            PanoTextFieldContent(
                enabled, c, if (invalid) c.red else c.border, password, trailing, value, placeholder, style, reveal,
            )(inner)
        },
    )
}
