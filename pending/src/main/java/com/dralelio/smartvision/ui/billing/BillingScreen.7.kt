package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.PaymentRow
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

// Payments card of the billing screen: lists each payment row with its amount, method,
// date and receipts, a status badge, and a divider between rows.
@Composable
private fun PaymentsCard(list: List<PaymentRow>) {
    val colors = Pano.colors
    // The card has no padding of its own, so each row and divider sets its own 16.dp horizontal
    // inset.
    PanoCard(title = tr("Платежи"), padded = false) {
        list.forEachIndexed { index, p ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text column takes up the leftover width, which keeps the badge at the right
                // edge.
                Column(Modifier.weight(1f)) {
                    Text("${p.amount} · ${p.methodTitle}", color = colors.text, style = PanoType.rowTitle)
                    // Parts that are null are dropped. With no receipts, the receipt fragment is
                    // left out entirely. With receipts ["A", "B"], the line reads "<date> · "
                    // followed by the receipt label with "A, B".
                    val sub = listOfNotNull(
                        isoLocal(p.createdAt),
                        p.receipts.takeIf { it.isNotEmpty() }
                            ?.let { tr("чек {it}", "it" to it.joinToString()) },
                    ).joinToString(" · ")
                    Text(sub, color = colors.muted, style = PanoType.rowSub)
                }
                // Any status not listed here, including new ones, shows a muted badge.
                PanoBadge(
                    p.statusTitle,
                    when (p.status) {
                        "succeeded" -> Tone.Green
                        "pending" -> Tone.Amber
                        "failed", "canceled" -> Tone.Red
                        else -> Tone.Muted
                    },
                )
            }
            // A divider goes only between rows, never after the last one. An empty list draws no
            // rows, and a single row gets no divider.
            if (index < list.size - 1) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(1.dp)
                        .background(colors.border),
                )
            }
        }
    }
}
