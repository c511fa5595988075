package com.dralelio.smartvision.ui.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

/** Section heading and hint for the recorder wall. */
@Composable
private fun LazyGridItemScope.VideoWallHeader(colors: PanoColors) {
    // The 8 dp top padding separates the heading from the item above, while the 4 dp spacing keeps
    // the title and hint together.
    Column(
        Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Both texts pass through tr, so the literals as written are the values it receives.
        Text(tr("РЕГИСТРАТОРЫ"), color = colors.muted, style = PanoType.cardTitle)
        Text(
            tr("Видео машины идёт по её мобильному каналу и запускается только кнопкой."),
            color = colors.muted, style = PanoType.small,
        )
    }
}
