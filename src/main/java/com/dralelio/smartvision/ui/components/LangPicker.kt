/*
 * Draws a language switcher with one equal-width segment per entry in the private LANGS list. Each
 * segment compares I18n.lang with its own code to choose its highlight. A tap walks the Compose
 * context up to an Activity through findActivity and passes it, with the code, to LangStore.set.
 * The picker keeps no state of its own and reads the current language on every composition.
 */
package com.dralelio.smartvision.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.R
import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.i18n.LangStore
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * Сегмент выбора языка ru / en.
 */
@Composable
fun LangPicker(modifier: Modifier = Modifier) {
    val colors = Pano.colors
    // Captured during composition so the click lambda can use it later; it may be a wrapper around
    // the Activity rather than the Activity itself.
    val context = LocalContext.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.bg2)
            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each Triple splits into language code, label and flag drawable id, and the list order
        // sets the left-to-right order of segments.
        LANGS.forEach { (code, label, flag) ->
            val active = I18n.lang == code
            val btnShape = RoundedCornerShape(6.dp)
            // The active segment's shadow is deeper on a dark palette (6.dp) than on a light one
            // (4.dp).
            val activeElevation = if (colors.isDark) 6.dp else 4.dp
            // The shadow comes before clip so it is drawn outside the rounded shape, while
            // background and the dark-mode border come after it and stay inside. weight(1f) splits
            // the width evenly between segments.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 38.dp)
                    .then(
                        if (active) Modifier.shadow(
                            elevation = activeElevation,
                            shape = btnShape,
                            ambientColor = colors.shadowAmbient,
                            spotColor = colors.shadowSpot,
                        ) else Modifier
                    )
                    .clip(btnShape)
                    .background(if (active) colors.card else Color.Transparent)
                    .then(
                        if (active && colors.isDark) Modifier.border(1.dp, colors.border2, btnShape)
                        else Modifier
                    )
                    .clickable(
                        role = Role.Tab,
                        onClick = { findActivity(context)?.let { LangStore.set(it, code) } },
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The flag is decorative with a null description, because the label text beside it
                // already names the language.
                Image(
                    painter = painterResource(flag),
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 18.dp, height = 12.dp)
                        .clip(RoundedCornerShape(2.dp)),
                )
                Spacer(Modifier.width(6.dp))
                // The active label uses the main text color and the other labels use the muted
                // one.
                Text(
                    text = label,
                    color = if (active) colors.text else colors.muted,
                    maxLines = 1,
                    style = PanoType.buttonSmall.copy(fontSize = 12.sp),
                )
            }
        }
    }
}

// Код языка, подпись и флаг.
private val LANGS = listOf(
    Triple("ru", "Русский", R.drawable.flag_ru),
    Triple("en", "English", R.drawable.flag_gb),
)

/**
 * Unwraps baseContext one ContextWrapper at a time until it reaches an Activity. It returns null
 * when the chain ends without one, and the tap then does nothing.
 */
private fun findActivity(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
    return null
}
