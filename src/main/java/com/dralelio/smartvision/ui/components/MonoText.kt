package com.dralelio.smartvision.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** A line of monospaced text (addresses, diagnostics), muted unless a [color] is given. */
@Composable
fun MonoText(text: String, color: Color? = null, sizeSp: Int? = null) {
    Text(
        text, color = color ?: Pano.colors.muted,
        style = if (sizeSp != null) PanoType.mono11.copy(fontSize = sizeSp.sp) else PanoType.mono11,
    )
}
