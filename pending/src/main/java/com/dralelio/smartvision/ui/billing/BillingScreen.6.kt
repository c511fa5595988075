package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.Invoice
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.dateRu
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlin.collections.listOfNotNull

/**
 * Invoices card: one row per invoice with its title, subtitle and an optional pay button.
 */
@Composable
private fun InvoicesCard(
    title: String, invoices: List<Invoice>, payable: Boolean,
    onOpen: (Invoice) -> Unit, onPay: (Invoice) -> Unit,
) {
    val pano = Pano.colors
    // Unpadded card, so rows and dividers add their own 16dp inset.
    PanoCard(title = title, padded = false) {
        // Click lambdas are remembered per callback and invoice, so a recomposition keeps the same
        // lambda.
        invoices.forEachIndexed { i, inv ->
            Column(
                modifier = Modifier.fillMaxWidth().clickable(onClick = remember(onOpen, inv) { { onOpen(inv) } })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight and ellipsis let a long title shrink so the badge stays visible.
                    Text(
                        tr(
                            "№ {number} за {period}",
                            "number" to inv.number, "period" to inv.period,
                        ),
                        color = pano.text,
                        style = PanoType.rowTitle,
                        modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // "paid" is checked first, so a paid invoice stays green even if it is still
                    // open with debt.
                    PanoBadge(inv.statusTitle, when {
                        inv.status == "paid" -> Tone.Green
                        inv.isOpen && inv.debtValue > 0 -> Tone.Amber
                        else -> Tone.Muted
                    })
                }
                // Null parts are dropped: blank VAT and blank due are skipped, and due and debt
                // appear only on open invoices. The rest join as "amount · VAT · до date".
                val line2 = listOfNotNull(
                    inv.amount,
                    inv.vatTitle.takeIf { it.isNotBlank() },
                    inv.due.takeIf { it.isNotBlank() && inv.isOpen }?.let { tr("до {v}", "v" to dateRu(it)) },
                    if (inv.isOpen && inv.debtValue > 0) tr("долг {debt}", "debt" to inv.debt) else null,
                ).joinToString(" · ")
                Text(line2, color = pano.muted, style = PanoType.rowSub)
                // Same open-with-positive-debt test as the amber badge, and the caller's payable
                // flag can also hide it.
                if (payable && inv.isOpen && inv.debtValue > 0) {
                    PanoButton(
                        tr("Оплатить этот счёт"),
                        onClick = remember(onPay, inv) { { onPay(inv) } },
                        variant = BtnVariant.Tinted, full = true,
                    )
                }
            }
            // Dividers go only between rows, so a single invoice has none and an empty list draws
            // nothing.
            if (i < invoices.size - 1) {
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .height(1.dp).background(pano.border),
                )
            }
        }
    }
}
