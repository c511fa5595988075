package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.ServerWebPage

/** Экран биллинга. LazyColumn — список может быть длинным (история счетов). */
@Composable
fun BillingScreen(onBack: (() -> Unit)? = null, model: BillingViewModel = viewModel()) {
    val list = rememberLazyListState()
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var webReq by remember { mutableStateOf<WebReq?>(null) }
    // One flag is shared by the banner and the open-invoices block, so both see the same payment
    // in progress.
    var paying by remember { mutableStateOf(false) }
    // Пока экран в состоянии STARTED — обновляем данные.
    LaunchedEffect(owner) {
        // load() runs again on every return to STARTED, and the block is cancelled when the screen
        // drops below STARTED.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { model.load() }
    }
    // Повторный тап по вкладке «Биллинг» — наверх.
    LaunchedEffect(Unit) { TabEvents.reselect.collect { if (it == "billing") list.scrollToItem(0) } }
    // WebView поверх экрана.
    val web = webReq
    // While a page request is set, it replaces the whole screen. The first close callback also
    // reloads billing data; the second only closes the page.
    if (web != null) { ServerWebPage(web.url, web.title, { webReq = null; model.load() }, web.printable, "/billing/", { webReq = null }); return }
    val s = model.state
    Column(Modifier.fillMaxSize()) {
        // The bar is raised once the list is past its first item or more than 4 px into it.
        PanoTopBar(tr("Биллинг"), s?.tariff?.name?.let { tr("тариф «{it}»", "it" to it) }, onBack = onBack, raised = list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 4)
        LazyColumn(Modifier.fillMaxSize(), list, contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The error item comes before the spinner or the data, so any data already loaded
            // stays visible under it.
            model.loadError?.let { err -> item(key = "err") { LoadErrorItem(err) } }
            when {
                // Данные ещё не загружены — индикатор загрузки.
                s == null -> item(key = "spin") { SpinnerItem() }
                // With no account, only this item is shown and every billing section is skipped.
                s.noAccount -> item(key = "noacc") { NoAccountItem() }
                else -> {
                    item(key = "banner") { BannerItem(s, model, scope, paying, onPaying = { paying = it }, onOpenWeb = { webReq = it }) }
                    if (s.canPay && !s.offerAccepted) item(key = "offer") { OfferItem(model, onOpenWeb = { webReq = it }) }
                    item(key = "tariff") { TariffItem(s) }
                    if (s.openInvoices.isNotEmpty()) item(key = "open") { OpenInvoicesItem(s, model, scope, paying, onPaying = { paying = it }, onOpenWeb = { webReq = it }) }
                    // Открытые счета уже показаны в блоке «К оплате» выше — не дублируем их в «История».
                    val openIds = s.openInvoices.map { it.id }.toSet()
                    val hist = s.invoices.filter { it.id !in openIds }
                    if (hist.isNotEmpty()) item(key = "hist") { HistoryItem(hist, model, onOpenWeb = { webReq = it }) }
                    if (s.payments.isNotEmpty()) item(key = "pay") { PaymentsItem(s) }
                    // This replaces the offer item, which is shown only while the offer is
                    // unaccepted.
                    if (s.offerAccepted) item(key = "offer-ok") { OfferAcceptedItem(s) }
                    s.requisites?.let { req -> item(key = "req") { RequisitesItem(model, s, req) } }
                }
            }
        }
    }
}
