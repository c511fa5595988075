package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

// Lays out label/value pairs three per row; short rows are padded with empty weighted spacers.
@Composable
private fun Cells(items: List<Pair<String, String>>) {
    val palette = Pano.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty list yields no rows, so the Column draws nothing.
        for (row in items.chunked(3)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((label, value) in row) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = label.uppercase(),
                            color = palette.muted,
                            style = PanoType.cellLabel,
                            maxLines = 1,
                        )
                        // Values are cut to one line with an ellipsis so every row keeps a single
                        // line height.
                        Text(
                            text = value,
                            color = palette.text,
                            style = PanoType.cellValue,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Pads short rows with weighted spacers so every column keeps a third of the
                // width. With 7 items the rows hold 3, 3 and 1, and the last row gets 2 spacers,
                // so its one cell lines up under the first column instead of spanning the row.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Unlike Cells, neither text has a line limit, so long values wrap onto further lines.
 */
@Composable
private fun WideCell(label: String, value: String) {
    val palette = Pano.colors
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label.uppercase(),
            color = palette.muted,
            style = PanoType.cellLabel,
        )
        Text(
            text = value,
            color = palette.text,
            style = PanoType.cellValue,
        )
    }
}
