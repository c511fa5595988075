package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.BillingState
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

// Offer card: explains the public offer and lets the user read or accept it.
@Composable
private fun OfferCard(onRead: () -> Unit, onAccept: () -> Unit) {
    PanoCard(title = tr("Оферта")) {
        Note(tr("Оплата идёт по публичной оферте. Прочитайте её и примите условия: без этого сервер платёж не примет."))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PanoButton(
                tr("Прочитать"), onClick = onRead,
                small = true,
                leading = PanoIcons.doc,
            )
            PanoButton(
                tr("Принимаю условия"), onClick = onAccept,
                variant = BtnVariant.Tinted,
                small = true,
            )
        }
    }
}

// ---------- Активный тариф --------------------------------------------------

@Composable
private fun TariffCard(state: BillingState) {
    val c = Pano.colors
    val tariff = state.tariff
    PanoCard(title = tr("Тариф")) {
        if (tariff == null) {
            Note(
                tr("Тариф не назначен: оборудование без ограничений, счета не выставляются."),
                kind = NoteKind.Plain,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tariff.name, modifier = Modifier.weight(1f), style = PanoType.objName, color = c.text)
                // The price goes into the translated template unchanged through the "price"
                // placeholder, so its formatting comes from the tariff itself.
                Text(tr("{price} / мес", "price" to tariff.price), style = PanoType.mono12, color = c.text)
            }
            // A description of only whitespace is skipped, so no empty line is drawn.
            if (tariff.description.isNotBlank()) Text(tariff.description, style = PanoType.rowSub, color = c.muted)
        }
        // The usage bars and the balance sit outside the tariff branch, so they render even when
        // no tariff is assigned.
        UsageBar(tr("Камеры"), state.camera)
        UsageBar(tr("Приборы"), state.tracker)
        // A zero balance is not shown.
        if (state.balance.isNotBlank() && state.balance != "0,00 ₽") {
            // The balance is compared as formatted text, so only the exact string "0,00 ₽" is
            // hidden; a zero written any other way is still shown.
            InfoRow(tr("Аванс"), state.balance, divider = false)
        }
    }
}
