package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.RtEvent
import com.dralelio.smartvision.ui.ddMMhhmm
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

// Лента событий: заголовок (название ×count + время) и необязательная строка детали;
// разделитель между строками. Дата — mono ДД.ММ hh:mm.
private class EventItemContent(private val ev: List<RtEvent>, private val c: PanoColors) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        ev.forEachIndexed { i, e ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The multiplier appears only when count exceeds 1, e.g. count 3 gives " ×3";
                    // counts of 0 or 1 add nothing.
                    val cnt = if (e.count > 1) " ×${e.count}" else ""
                    // Weight 1f gives the title only the width left after the time, so a long
                    // title ellipsizes instead of pushing the time out.
                    Text(
                        e.kindTitle + cnt, color = c.text, style = PanoType.rowTitle, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                    )
                    Text(ddMMhhmm(e.ts), color = c.muted, style = PanoType.mono11)
                }
                // A blank or whitespace-only detail drops the second line entirely.
                if (e.detail.isNotBlank()) Text(
                    e.detail, color = c.muted, style = PanoType.rowSub, maxLines = 3
                )
            }
            // Dividers go only between rows, so none follows the last row and a single-event list
            // has none.
            if (i < ev.size - 1) Box(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(c.border)
            )
        }
    }
}
