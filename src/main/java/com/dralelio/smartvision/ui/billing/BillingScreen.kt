/*
 * Draws the billing screen in Compose: a lazy list of cards built from the BillingViewModel state,
 * and a full-screen server web page that replaces the list while one is open. BillingScreen owns
 * two MutableState values and passes them down: webReq, which the cards set to open an invoice
 * print page, the offer or a payment page, and paying, which disables the banner's pay button
 * while a payment is being started. Every pay action goes through pay, which asks the model for a
 * payment URL and opens it as a payment page. Closing a page goes through closeWebReq, which runs
 * the model's after-payment step only for payment pages. Data is reloaded each time the screen
 * reaches STARTED and after a web page is closed.
 */
package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.data.api.BillingState
import com.dralelio.smartvision.data.api.Invoice
import com.dralelio.smartvision.data.api.PaymentRow
import com.dralelio.smartvision.data.api.Requisites
import com.dralelio.smartvision.data.api.Usage
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trn
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.ServerWebPage
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.dateRu
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlin.collections.listOfNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private const val PAY_POLL_MS = 3000L   // pause between status checks
private const val PAY_POLL_TRIES = 20

/** Экран биллинга. LazyColumn — список может быть длинным (история счетов). */
@Composable
fun BillingScreen(onBack: (() -> Unit)? = null, model: BillingViewModel = viewModel()) {
    // List state is hoisted here so the top bar can read the scroll position and the tab-reselect
    // handler can scroll it back to the top.
    val list = rememberLazyListState()
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Holds the web page to show over the screen. Null means the normal list is shown; any card
    // that sets it swaps the whole screen to that page on the next recomposition.
    val webReq = remember { mutableStateOf<WebReq?>(null) }
    // True from the moment a payment start is requested until the request finishes. It lets the
    // banner disable its pay button so a second tap cannot start a second payment.
    val paying = remember { mutableStateOf(false) }
    // Пока экран в состоянии STARTED — обновляем данные.
    LaunchedEffect(owner) {
        // The reload runs again on every return to STARTED, and the block is cancelled when the
        // screen drops below STARTED.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED, BillingReloadTask(model))
    }
    // Повторный тап по вкладке «Биллинг» — наверх.
    LaunchedEffect(Unit) { TabEvents.reselect.collect { if (it == "billing") list.scrollToItem(0) } }
    // WebView поверх экрана.
    val web = readWebReq(webReq)
    // While a page request is set, it replaces the whole screen. Both ways out (closing, or the
    // page's return to /billing/) close it through closeWebReq, which starts the payment check
    // after a payment page; closing also reloads billing data.
    if (web != null) { ServerWebPage(web.url, web.title, { closeWebReq(web, model, webReq); scope.launch { model.reload() } }, web.printable, "/billing/", { closeWebReq(web, model, webReq) }); return }
    // State stays null until the first load completes, and the list then shows only the spinner
    // item.
    val s = model.state
    Column(Modifier.fillMaxSize()) {
        // The subtitle shows the tariff name only when one exists. The bar is elevated once the
        // list has scrolled past its first item or more than 4 px into it.
        PanoTopBar(tr("Биллинг"), s?.tariff?.name?.let { tr("тариф «{it}»", "it" to it) }, onBack = onBack, elevated = list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 4)
        // Every item has a fixed string key, so Compose can keep item state across reloads even
        // when optional cards appear or disappear.
        LazyColumn(Modifier.fillMaxSize(), list, contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A load error is shown as a warning above whatever else the list holds, including the
            // spinner or the last loaded data.
            model.loadError?.let { err -> item(key = "err") { BillingWarnNote(err)(this) } }
            when {
                // Данные ещё не загружены — индикатор загрузки.
                s == null -> item(key = "spin") { loadingItem() }
                // A state flagged noAccount shows only the empty-state item; none of the billing
                // cards are built for it.
                s.noAccount -> item(key = "noacc") { noAccountItem() }
                else -> {
                    // Items keep this order: banner, offer card, tariff, open invoices, history,
                    // payments, offer note, requisites. Each optional item appears only when its
                    // condition holds.
                    item(key = "banner") { BillingBanner(s, model, scope, paying, webReq)(this) }
                    // The offer card is shown only to a user who can pay and has not accepted the
                    // offer yet, which matches the banner's prompt to accept it below.
                    if (s.canPay && !s.offerAccepted) item(key = "offer") { BillingOfferCard(model, webReq)(this) }
                    item(key = "tariff") { BillingTariffCard(s)(this) }
                    if (s.openInvoices.isNotEmpty()) item(key = "open") { BillingInvoices(s, model, scope, webReq, paying)(this) }
                    // Открытые счета уже показаны в блоке «К оплате» выше — не дублируем их в «История».
                    val openIds = s.openInvoices.map { it.id }.toSet()
                    // Example: invoices with ids 1, 2 and 3 where only 2 is open give a history of
                    // 1 and 3. Using a set keeps each membership check cheap.
                    val hist = s.invoices.filter { it.id !in openIds }
                    if (hist.isNotEmpty()) item(key = "hist") { with(BillingInvoicesItem(hist, model, webReq)) { Content() } }
                    if (s.payments.isNotEmpty()) item(key = "pay") { with(BillingPaymentsItem(s)) { Content() } }
                    if (s.offerAccepted) item(key = "offer-ok") { with(BillingOfferNoteItem(s)) { Content() } }
                    // The let-bound req is never null, so BillingRequisitesItem can rely on its
                    // requisites being present.
                    s.requisites?.let { req -> item(key = "req") { with(BillingRequisitesItem(model, s, req)) { Content() } } }
                }
            }
        }
    }
}

/**
 * Reading value during composition subscribes the caller to the state, so setting a new WebReq
 * recomposes BillingScreen.
 */
private fun readWebReq(state: MutableState<WebReq?>): WebReq? = state.value

/**
 * Returns the current payment-in-progress flag. Read from a composable, it also subscribes that
 * composable to changes.
 */
fun isPaying(state: MutableState<Boolean>): Boolean = state.value

private fun setPaying(state: MutableState<Boolean>, payingNew: Boolean) { state.value = payingNew }

private fun setWebReq(state: MutableState<WebReq?>, req: WebReq?) { state.value = req }

/**
 * The flag is set before the coroutine starts, so the button is disabled on the same frame as the
 * tap. A null invoiceId is passed on to startPayment unchanged.
 */
fun pay(scope: CoroutineScope, paying: MutableState<Boolean>, model: BillingViewModel, web: MutableState<WebReq?>, invoiceId: Long?) {
    setPaying(paying, true)
    scope.launch {
        try {
            // Whatever URL the model returns opens as a payment page, which marks it so that
            // closing it triggers the after-payment step.
            val url = model.startPayment(invoiceId)
            setWebReq(web, WebReq(url, tr("Оплата"), payment = true))
        } catch (_: ApiUnauthorized) {} catch (_: ApiSuspended) {} catch (e: ApiError) {
            Toasts.error(e.message ?: tr("Не удалось начать оплату"))
        } finally { setPaying(paying, false) }
    }
}

fun openInvoice(model: BillingViewModel, state: MutableState<WebReq?>, inv: Invoice) {
    // The print page for the invoice id is opened as printable. It is not a payment page, so
    // closing it does not run afterPayment.
    setWebReq(state, WebReq(model.url("/billing/invoice/${inv.id}/print/"), tr("Счёт № {number}", "number" to inv.number), printable = true))
}

// Closes the web view; after a payment the billing data is refreshed.
private fun closeWebReq(req: WebReq, model: BillingViewModel, state: MutableState<WebReq?>) {
    // The page is cleared first, so the list shows again on the next frame; the after-payment step
    // then runs only for pages opened by pay.
    setWebReq(state, null)
    if (req.payment) model.afterPayment()
}

/** Загрузка страницы биллинга. */
internal class BillingReloadTask(private val vm: BillingViewModel) : suspend (CoroutineScope) -> Unit {
    /**
     * Implements the suspend function type that repeatOnLifecycle expects, so it can be passed
     * directly. The reload does not use the given scope.
     */
    override suspend fun invoke(scope: CoroutineScope) { vm.reload() }
}

/** Прокрутить список к началу при событии «billing». */
internal class BillingScrollCollector(
    private val list: LazyListState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Any value other than "billing" is ignored. This collector animates the scroll, while the
        // handler in BillingScreen jumps to the top without animation.
        if (value == "billing") list.animateScrollToItem(0)
    }
}

/** Заметка-предупреждение. */
internal class BillingWarnNote(
    private val text: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only the text is used; the item scope is taken so the call fits the item-content pattern
        // used by the other cards.
        Note(text, NoteKind.Warn)
    }
}

// Пока биллинг загружается, показываем спиннер.
private val loadingItem: @Composable LazyItemScope.() -> Unit = {
    PanoSpinner(tr("Загрузка биллинга"))
}

/**
 * Shown instead of all billing cards when the state reports that the user has no client account.
 */
private val noAccountItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = tr("Биллинга нет"), message = tr("Учётная запись не привязана к аккаунту клиента."), icon = PanoIcons.bill)
}

/** Баннер вверху: состояние оплаты и действия по первому открытому счёту. */
internal class BillingBanner(
    private val state: BillingState,
    private val vm: BillingViewModel,
    private val scope: CoroutineScope,
    private val paying: MutableState<Boolean>,
    private val web: MutableState<WebReq?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading checking and unsure here subscribes the banner to them, so the spinner and the
        // bank note follow the model's payment check.
        val checking = vm.checking
        val unsure = vm.unsure
        val isPaying = paying.value
        // The lambdas are remembered with state among the keys, so a new state from a reload gives
        // a callback that targets the new first open invoice.
        val onPay: () -> Unit = remember(state, scope, vm) {
            {
                // Both banner actions act on the first open invoice only. With no open invoices,
                // tapping does nothing.
                state.openInvoices.firstOrNull()?.let {
                    pay(scope, paying, vm, web, it.id)
                }
            }
        }
        val onInvoice: () -> Unit = remember(state, vm) {
            {
                state.openInvoices.firstOrNull()?.let {
                    openInvoice(vm, web, it)
                }
            }
        }
        // Bound to the "Проверить оплату" button, which the banner shows only while the model
        // reports the bank result as unsure.
        val onCheck: () -> Unit = remember(vm) { { vm.checkNow() } }
        Banner(
            state = state,
            checking = checking,
            bankPending = unsure,
            payEnabled = !isPaying,
            onPay = onPay,
            onPayBank = onInvoice,
            onCheck = onCheck,
        )
    }
}

/** Карточка публичной оферты: просмотр и принятие. */
internal class BillingOfferCard(
    private val vm: BillingViewModel,
    private val web: MutableState<WebReq?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val onOpen: () -> Unit = remember(vm) {
            {
                // The offer opens as a plain web page: it is neither printable nor a payment page,
                // so closing it only reloads billing data.
                web.value = WebReq(
                    url = vm.url("/offer/"),
                    title = tr("Публичная оферта"),
                )
            }
        }
        // Acceptance is handled by the model; the card disappears once a reloaded state reports
        // the offer as accepted.
        val onAccept: () -> Unit = remember(vm) { { vm.acceptOffer() } }
        OfferCard(
            onRead = onOpen,
            onAccept = onAccept,
        )
    }
}

/** Карточка тарифа. */
internal class BillingTariffCard(
    private val state: BillingState,
) {
    /**
     * Takes the whole state rather than just the tariff, because the card also shows usage
     * counters and the balance.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) { TariffCard(state) }
}

/** Счета «К оплате» (открытые). */
internal class BillingInvoices(
    private val state: BillingState,
    private val vm: BillingViewModel,
    private val scope: CoroutineScope,
    private val web: MutableState<WebReq?>,
    private val paying: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val title = tr("К оплате")
        val open = state.openInvoices
        // Pay buttons need both conditions. An owner who has not accepted the offer sees the open
        // invoices without per-invoice pay buttons.
        val payable = state.canPay && state.offerAccepted
        val onOpen: (Invoice) -> Unit = remember(vm) {
            { invoice ->
                openInvoice(vm, web, invoice)
            }
        }
        // Each per-invoice button pays its own invoice id, unlike the banner, which always pays
        // the first open invoice.
        val onPay: (Invoice) -> Unit = remember(scope, vm) {
            {
                pay(scope, paying, vm, web, it.id)
            }
        }
        InvoicesCard(
            title = title,
            invoices = open,
            payable = payable,
            onOpen = onOpen,
            onPay = onPay,
        )
    }
}

internal class BillingInvoicesItem(
    private val closed: List<Invoice>,
    private val vm: BillingViewModel,
    private val web: MutableState<WebReq?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The opener is remembered per model, so the card gets the same callback object on
        // recomposition instead of a new one each time.
        val openAction = remember(vm) { BillingInvoiceOpener(vm, web) }
        // payable is false and onPay does nothing, so history rows never show a pay button.
        // Tapping a row still opens its print page.
        InvoicesCard(tr("Счета"), closed, false, openAction) {}
    }
}

/** Коллбэк «открыть счёт». */
internal class BillingInvoiceOpener(
    private val vm: BillingViewModel,
    private val web: MutableState<WebReq?>,
) : (Invoice) -> Unit {
    /**
     * Used as a plain (Invoice) -> Unit callback, so it can be passed wherever a lambda is
     * expected.
     */
    override fun invoke(invoice: Invoice) {
        openInvoice(vm, web, invoice)
    }
}

internal class BillingPaymentsItem(private val s: BillingState) {
    @Composable
    fun LazyItemScope.Content() {
        // Gets the full payment list; the caller adds this item only when the list is not empty.
        PaymentsCard(s.payments)
    }
}

internal class BillingOfferNoteItem(private val s: BillingState) {
    @Composable
    fun LazyItemScope.Content() {
        // Example: version "2" gives "Оферта принята <date>, редакция 2."; a blank version drops
        // the middle part, giving "Оферта принята <date>."
        Note(
            tr("Оферта принята {v}", "v" to dateRu(s.offerAcceptedAt)) +
                (if (s.offerAcceptedVersion.isNotBlank())
                    tr(", редакция {offerAcceptedVersion}", "offerAcceptedVersion" to s.offerAcceptedVersion) else "") + ".",
            NoteKind.Plain,
        )
    }
}

internal class BillingRequisitesItem(
    private val vm: BillingViewModel,
    private val s: BillingState,
    private val r: Requisites?,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The requisites are never null here, because BillingScreen builds this item only inside
        // the let on state.requisites.
        RequisitesCard(vm, s, r!!)
    }
}

@Composable
private fun Banner(
    state: BillingState,
    checking: Boolean,
    bankPending: Boolean,
    payEnabled: Boolean,
    onPay: () -> Unit,
    onPayBank: () -> Unit,
    onCheck: () -> Unit,
) {
    // Colours come from the theme. The status strings map to the same four colours for the stripe
    // and the badge, and any unknown status falls back to green.
    val pano = Pano.colors
    // Полоса-индикация по статусу: зелёный / амбер / пурпурный (trial) / красный.
    val stripe = when (state.status) {
        "suspended" -> pano.red
        "trial" -> pano.purple
        "grace" -> pano.amber
        else -> pano.green
    }
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(pano.card)
            .border(1.dp, pano.border, shape)
            .drawBehind {
                // Drawn behind the content in the full, unpadded bounds because padding comes
                // after drawBehind. The earlier clip rounds the stripe's top corners to match the
                // card.
                drawRect(color = stripe, topLeft = Offset.Zero, size = Size(size.width, 3.dp.toPx()))
            }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Метка статуса и бейдж-значение.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("СТАТУС"),
                style = PanoType.cardTitle,
                color = pano.muted,
                modifier = Modifier.weight(1f),
            )
            val tone = when (state.status) {
                "suspended" -> Tone.Red
                "trial" -> Tone.Purple
                "grace" -> Tone.Amber
                else -> Tone.Green
            }
            PanoBadge(state.statusTitle, tone)
        }
        // Описание пробного периода — когда действует trial.
        if (state.isTrial && state.trialTitle.isNotBlank()) {
            Text(state.trialTitle, style = PanoType.note, color = pano.text)
        }
        // When there is debt, its amount turns red only for a suspended account. Without debt, a
        // green "no debt" line is shown instead.
        if (state.hasDebt) {
            Text(tr("К оплате"), style = PanoType.rowSub, color = pano.muted)
            Text(
                state.debt,
                style = PanoType.kpiValue.copy(fontSize = 20.sp),
                color = when {
                    state.status == "suspended" -> pano.red
                    else -> pano.text
                },
            )
            // Blank or zero values are dropped. Example: a due date, 3 days overdue and a suspend
            // date while in grace give three parts joined by " · ", in amber because the account
            // is overdue. The suspend date is left out once the status is suspended.
            val parts = listOfNotNull(
                state.due.takeIf { it.isNotBlank() }?.let { tr("оплатить до {v}", "v" to dateRu(it)) },
                state.daysOverdue.takeIf { it > 0 }?.let {
                    trn(it, "просрочено {n} день", "просрочено {n} дня", "просрочено {n} дней")
                },
                state.suspendAt.takeIf { it.isNotBlank() && state.status != "suspended" }
                    ?.let { tr("отключение {v}", "v" to dateRu(it)) },
            )
            if (parts.isNotEmpty()) {
                Text(
                    parts.joinToString(" · "), style = PanoType.small,
                    color = if (state.daysOverdue > 0) pano.amber else pano.muted,
                )
            }
        } else {
            Text(
                tr("Задолженности нет"),
                style = PanoType.objName,
                color = pano.green,
            )
        }

        // This note is shown for a suspended account in addition to the debt line and the pay
        // section below.
        if (state.status == "suspended") {
            Note(
                tr("Доступ приостановлен за неоплату." +
                    " Оборудование опрашивается, история не прервётся;" +
                    " после оплаты доступ вернётся сам."),
                NoteKind.Err,
            )
        }
        // Shown whenever the state reports a payment provider that is not real, whatever the
        // account status.
        if (!state.providerReal) {
            Note(tr("Приём оплаты работает в тестовом режиме: деньги не списываются."), NoteKind.Warn)
        }

        when {
            // The first true branch wins. A running payment check hides every prompt and button.
            // After that, no debt, no right to pay, an unaccepted offer, bank payment and no open
            // invoices are tested in that order before the card pay button.
            checking -> Row(verticalAlignment = Alignment.CenterVertically) {
                PanoSpinner(tr("Проверяем оплату"))
            }
            !state.hasDebt -> Unit
            !state.canPay -> Note(tr("Оплатить может владелец аккаунта."), NoteKind.Plain)
            // Оплатить нельзя, пока не приняты условия оферты.
            !state.offerAccepted -> Note(
                tr("Чтобы оплатить, примите условия оферты ниже."),
                NoteKind.Plain,
            )
            // Оплата переводом — кнопка «Счёт для оплаты».
            state.requisites?.paymentMethod == "bank" -> PanoButton(
                tr("Счёт для оплаты"),
                onClick = onPayBank,
                variant = BtnVariant.Primary,
                icon = PanoIcons.doc,
                fullWidth = true,
            )
            // Guards the first() call below, which would throw on an empty list.
            state.openInvoices.isEmpty() -> Unit
            else -> {
                val first = state.openInvoices.first()
                // Example: with two open invoices the label names the first one's number and its
                // own debt; with a single invoice it shows the account's total debt.
                PanoButton(
                    if (state.openInvoices.size > 1) {
                        tr("Оплатить счёт № {number}: {debt}", "number" to first.number, "debt" to first.debt)
                    } else {
                        tr("Оплатить {debt}", "debt" to state.debt)
                    },
                    onClick = onPay,
                    variant = BtnVariant.Primary,
                    enabled = payEnabled,
                    fullWidth = true,
                )
            }
        }

        // Independent of the branch above, so the note and the check button can appear alongside a
        // pay button.
        if (bankPending) {
            Note(
                tr("Банк ещё не ответил. Если деньги списались, доступ вернётся сам" +
                    " в течение минуты."),
                NoteKind.Plain,
            )
            PanoButton(
                tr("Проверить оплату"),
                onClick = onCheck,
                small = true,
            )
        }
    }
}

// Offer card: explains the public offer and lets the user read or accept it.
@Composable
private fun OfferCard(onRead: () -> Unit, onAccept: () -> Unit) {
    PanoCard(title = tr("Оферта")) {
        // Tells the user the server will not accept a payment until the offer is accepted; the
        // screen hides the pay buttons until then.
        Note(tr("Оплата идёт по публичной оферте. Прочитайте её и примите условия: без этого сервер платёж не примет."))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PanoButton(
                tr("Прочитать"), onClick = onRead,
                small = true,
                icon = PanoIcons.doc,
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
        // Without a tariff the card shows a note instead of the name and price, but the usage bars
        // and the balance below still appear.
        if (tariff == null) {
            Note(
                tr("Тариф не назначен: оборудование без ограничений, счета не выставляются."),
                kind = NoteKind.Plain,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tariff.name, modifier = Modifier.weight(1f), style = PanoType.objName, color = c.text)
                Text(tr("{price} / мес", "price" to tariff.price), style = PanoType.mono12, color = c.text)
            }
            if (tariff.description.isNotBlank()) Text(tariff.description, style = PanoType.rowSub, color = c.muted)
        }
        UsageBar(tr("Камеры"), state.camera)
        UsageBar(tr("Приборы"), state.tracker)
        // A zero balance is not shown.
        if (state.balance.isNotBlank() && state.balance != "0,00 ₽") {
            InfoRow(tr("Аванс"), state.balance)
        }
    }
}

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
        if (u.limit > 0) {
            // Example: used 3 of limit 4 fills 0.75 of the bar in the accent colour. Used 5 of 4
            // gives 1.25, which is clamped to a full bar and shown in amber. A limit of 0 takes
            // the unlimited text and draws no bar, so the division never runs.
            val f = (u.used.toFloat() / u.limit).coerceIn(0f, 1f)
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(c.bg2)) {
                Box(
                    Modifier.fillMaxWidth(f).height(6.dp).background(if (u.used >= u.limit) c.amber else c.accent)
                )
            }
        }
    }
}

/**
 * Invoices card: one row per invoice with its title, subtitle and an optional pay button.
 */
@Composable
private fun InvoicesCard(
    title: String, invoices: List<Invoice>, payable: Boolean,
    onOpen: (Invoice) -> Unit, onPay: (Invoice) -> Unit,
) {
    val pano = Pano.colors
    PanoCard(title = title, padded = false) {
        invoices.forEachIndexed { i, inv ->
            Column(
                modifier = Modifier.fillMaxWidth().clickable(onClick = remember(onOpen, inv) { { onOpen(inv) } })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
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
                    // Paid invoices are green. Open invoices that still owe money are amber, and
                    // every other case is muted.
                    PanoBadge(inv.statusTitle, when {
                        inv.status == "paid" -> Tone.Green
                        inv.isOpen && inv.debtValue > 0 -> Tone.Amber
                        else -> Tone.Muted
                    })
                }
                // Example: an open invoice with a VAT title, a due date and a positive debt gives
                // "amount · VAT · до <date> · долг <debt>". The due date is shown only while the
                // invoice is open.
                val line2 = listOfNotNull(
                    inv.amount,
                    inv.vatTitle.takeIf { it.isNotBlank() },
                    inv.due.takeIf { it.isNotBlank() && inv.isOpen }?.let { tr("до {v}", "v" to dateRu(it)) },
                    if (inv.isOpen && inv.debtValue > 0) tr("долг {debt}", "debt" to inv.debt) else null,
                ).joinToString(" · ")
                Text(line2, color = pano.muted, style = PanoType.rowSub)
                // A row offers its own pay button only when the card allows paying and the invoice
                // is open with a positive debt.
                if (payable && inv.isOpen && inv.debtValue > 0) {
                    PanoButton(
                        tr("Оплатить этот счёт"),
                        onClick = remember(onPay, inv) { { onPay(inv) } },
                        variant = BtnVariant.Tinted, fullWidth = true,
                    )
                }
            }
            // A divider goes between rows only, so three invoices get two dividers and a single
            // invoice gets none.
            if (i < invoices.size - 1) {
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .height(1.dp).background(pano.border),
                )
            }
        }
    }
}

// Payments card of the billing screen: lists each payment row with its amount, method,
// date and receipts, a status badge, and a divider between rows.
@Composable
private fun PaymentsCard(list: List<PaymentRow>) {
    val colors = Pano.colors
    PanoCard(title = tr("Платежи"), padded = false) {
        list.forEachIndexed { index, p ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("${p.amount} · ${p.methodTitle}", color = colors.text, style = PanoType.rowTitle)
                    // The receipts part appears only when the list is not empty, and its entries
                    // are joined into one "чек" text.
                    val sub = listOfNotNull(
                        isoLocal(p.createdAt),
                        p.receipts.takeIf { it.isNotEmpty() }
                            ?.let { tr("чек {it}", "it" to it.joinToString()) },
                    ).joinToString(" · ")
                    Text(sub, color = colors.muted, style = PanoType.rowSub)
                }
                // Known payment statuses map to green, amber or red. Any other status falls back
                // to a muted badge.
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

// Payer requisites form; the editable fields are reset whenever new requisites arrive.
@Composable
private fun RequisitesCard(
    model: BillingViewModel,
    state: BillingState,
    requisites: Requisites,
) {
    val scope = rememberCoroutineScope()
    // Keyed on requisites, so a new value from a reload resets every field to the server's data
    // and drops unsaved edits.
    var legalName by remember(requisites) { mutableStateOf(requisites.legalName) }
    var inn by remember(requisites) { mutableStateOf(requisites.inn) }
    var kpp by remember(requisites) { mutableStateOf(requisites.kpp) }
    var address by remember(requisites) { mutableStateOf(requisites.legalAddress) }
    var docEmail by remember(requisites) { mutableStateOf(requisites.docEmail) }
    var method by remember(requisites) { mutableStateOf(requisites.paymentMethod) }
    // busy and error are not keyed, so they survive a requisites change; only onDone clears busy.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    PanoCard(title = tr("Реквизиты плательщика")) {
        FormLabel(tr("Способ оплаты"))
        PanoSelect(
            selected = method,
            options = state.methods,
            onSelect = { method = it },
        )
        FormLabel(tr("Организация"))
        PanoTextField(
            value = legalName,
            onValueChange = { legalName = it },
            placeholder = tr("ООО «Ромашка»"),
            capitalize = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                FormLabel(tr("ИНН"))
                PanoTextField(
                    value = inn,
                    // digits only, at most 12
                    onValueChange = { inn = it.filter(Char::isDigit).take(12) },
                    keyboardType = KeyboardType.Number,
                    mono = true,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                FormLabel(trp("реквизиты", "КПП"))
                PanoTextField(
                    value = kpp,
                    // digits only, at most 9
                    onValueChange = { kpp = it.filter(Char::isDigit).take(9) },
                    keyboardType = KeyboardType.Number,
                    mono = true,
                )
            }
        }
        FormLabel(tr("Юридический адрес"))
        PanoTextField(
            value = address,
            onValueChange = { address = it },
            singleLine = false,
            minLines = 2,
        )
        FormLabel(tr("Почта для закрывающих документов"))
        PanoTextField(
            value = docEmail,
            onValueChange = { docEmail = it.trim() },
            keyboardType = KeyboardType.Email,
            placeholder = "buh@example.ru",
        )
        error?.let { Note(text = it, kind = NoteKind.Err) }
        PanoButton(
            text =  tr("Сохранить реквизиты"),
            loading = busy,
            fullWidth = true,
            onClick = {
                busy = true
                error = null
                scope.launch {
                    // Saving starts only after busy is set and the old error is cleared. The error
                    // note is filled through onError, and busy stays true until onDone runs.
                    submitRequisites(
                        model, legalName, inn, kpp, address, docEmail, method,
                        onError = { error = it },
                        onDone = { busy = false },
                    )
                }
            },
        )
    }
}
