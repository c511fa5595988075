package com.dralelio.smartvision.ui.nav

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.billing.BillingScreen
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.BlockerScreen
import com.dralelio.smartvision.ui.components.PanoButton

@Composable
private fun SuspendedScreen(app: DralelioApp) {
    // Saveable, so billing stays open after rotation.
    var showBilling by rememberSaveable { mutableStateOf(false) }
    if (showBilling) {
        // Назад — только к сообщению доступа.
        BackHandler { showBilling = false }
        BillingScreen(onClose = { showBilling = false })
        // Billing replaces the blocker instead of drawing over it.
        return
    }
    BlockerScreen(
        title = tr("Доступ приостановлен"),
        message = tr("Причина: неоплата. Оборудование продолжает опрашиваться, история не прервётся. " +
            "После оплаты доступ вернётся сам, в течение минуты."),
    ) {
        PanoButton(tr("Открыть биллинг"), onClick = { showBilling = true }, variant = BtnVariant.Primary)
        PanoButton(tr("Выйти"), onClick = { app.signOut() })
    }
}

/** Открывает таб указанного раздела с единой схемой навигации оболочки. */
fun NavController.openTab(key: String) {
    navigate(graphOf(key)) {
        // Popping to the start destination with saveState keeps tabs from stacking on each other
        // and saves the left tab's own back stack.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        // Brings back the stack saved for this tab, and launchSingleTop stops a reselected tab
        // from being pushed twice.
        restoreState = true
    }
}
