package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.Usage
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

// Usage bar: a text label, a usage summary line, and a proportional fill bar when a limit exists.
@Composable
private fun UsageBar(label: String, u: Usage) {
    val c = Pano.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(label, color = c.text, style = PanoType.small, modifier = Modifier.weight(1f))
            Text(
                if (u.limit > 0) tr("{used} из {limit}", "used" to u.used, "limit" to u.limit) else tr("{used}, без ограничения", "used" to u.used),
                color = c.muted, style = PanoType.mono11,
            )
        }
        // A limit of zero or below means no cap, so no bar is drawn and the division below never
        // sees zero.
        if (u.limit > 0) {
            // Clamped so usage over the limit still fills exactly the track: used 150 of limit 100
            // gives 1.5, drawn as 1.0.
            val f = (u.used.toFloat() / u.limit).coerceIn(0f, 1f)
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(c.bg2)) {
                // The fill turns amber once usage reaches the limit, including when it is exactly
                // equal.
                Box(
                    Modifier.fillMaxWidth(f).height(6.dp).background(if (u.used >= u.limit) c.amber else c.accent)
                )
            }
        }
    }
}
