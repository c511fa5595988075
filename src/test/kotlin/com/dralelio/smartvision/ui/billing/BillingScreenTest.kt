/*
 * Drives the billing screen under Robolectric against a StubServer. Each test signs in as a stub
 * user, renders BillingScreen inside PanoTheme and acts through Compose semantics. It then checks
 * both what is shown and what the stub stored or logged. Pay, invoice and offer pages open in a
 * WebView found by walking the activity's view tree. Robolectric draws nothing, so the URL and
 * headers the web view was given are read from its shadow and fetched again over HTTP to check the
 * page text. @Before waits for the signed-out state and @After closes the stub.
 */
package com.dralelio.smartvision.ui.billing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.app
import com.dralelio.smartvision.await
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The billing jobs: the screen inside PanoTheme with its real view model, ApiClient and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingScreenTest {
    /**
     * An Android rule with a ComponentActivity, so rule.activity gives the window whose view tree
     * webView() walks.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * A fresh stub per test instance: tests change its rows directly, and stop() closes it after
     * each test.
     */
    private val stub = StubServer()

    /**
     * Sign-in in open() starts only after the app's own first start has settled into
     * Auth.SignedOut, so the two do not overlap.
     */
    @Before fun firstStartEnds() { awaitAuth<Auth.SignedOut>() }

    @After fun stop() = stub.close()

    /**
     * Signs in as the given stub user with password "secret" and waits for Auth.Ready. It then
     * renders the screen and waits up to 10 s for "СТАТУС", which appears once the billing state
     * has loaded. setContent may be called only once per test, so each test calls open() once.
     */
    private fun open(user: String) {
        await { app.signIn(stub.url, user, "secret") }
        awaitAuth<Auth.Ready>()
        rule.setContent { PanoTheme { BillingScreen() } }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("СТАТУС")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Returns false instead of failing when nothing matches, which lets it serve as a waitUntil
     * condition.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNode needs exactly one scrollable node on screen, and it scrolls that node until a node
     * with the text is composed and visible.
     */
    private fun scrollTo(text: String, substring: Boolean = false) =
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring))

    /**
     * Depth-first over the view tree: returns the first WebView in child order, or null if there
     * is none.
     */
    private fun webView(v: View = rule.activity.window.decorView): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** The page the web view was asked to load, with the headers it was given. */
    private fun loaded(): Pair<String?, Map<String, String>?> =
        shadowOf(webView()!!).let { it.lastLoadedUrl to it.lastAdditionalHttpHeaders }

    /** The loaded page's text as the server gives it to the web view (Robolectric's draws nothing). */
    private fun pageText(): String = loaded().let { (url, headers) ->
        (java.net.URL(url).openConnection() as java.net.HttpURLConnection)
            .apply { headers!!.forEach { (k, v) -> setRequestProperty(k, v) } }.inputStream.reader().readText()
    }

    /**
     * The stored requisites of billing_accounts row 1. It throws if the row or its "requisites"
     * object is gone.
     */
    private fun requisites() = stub.row("billing_accounts", 1)!!.getJSONObject("requisites")

    /**
     * For "debtor" the top of the screen carries the status, the due date and both notices. The
     * invoice row lies further down, so it is scrolled into view before its pay button is checked.
     */
    @Test fun billingStateShowsStatusDebtAndWarnings() {
        open("debtor")
        rule.onNodeWithText("Приостановлен").assertExists()
        rule.onNodeWithText("оплатить до", substring = true).assertExists()
        rule.onNodeWithText("Доступ приостановлен за неоплату.", substring = true).assertExists()
        rule.onNodeWithText("Приём оплаты работает в тестовом режиме: деньги не списываются.").assertExists()
        scrollTo("№ 2-0001 за январь 2025")
        rule.onNodeWithText("Оплатить этот счёт").assertExists()
    }

    @Test fun payOnlineOpensThePaymentPageAndTheUnpaidStateStays() {
        open("debtor")
        // The trailing space in "Оплатить " keeps this from matching other words. Index 0 takes
        // the first matching node in semantics order.
        rule.onAllNodes(hasText("Оплатить ", substring = true))[0].performClick()
        rule.waitUntil(10_000) { shown("Оплата") }
        val (url, headers) = loaded()
        // Payment 2 is opened at the stub's /billing/pay/2/ with the app's stored token sent as
        // "Pano <token>" in the Authorization header.
        assertEquals(stub.url + "/billing/pay/2/", url)
        assertEquals("Pano " + app.store.token(), headers!!["Authorization"])
        // The suspended account still opens the page it pays on.
        assertTrue(pageText().contains("Payment 2"))
        rule.onNodeWithContentDescription("Назад").performClick()
        // Closing the page starts the payment check; the stand-in's payment stays pending.
        rule.onNodeWithText("Проверяем оплату").assertExists()
        // Advances the main looper's clock by 3 s so the delayed payment checks run. The test then
        // waits until the log holds at least three state requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.waitUntil(10_000) { stub.log.count { it == "GET /api/billing/state/" } >= 3 }
        rule.waitForIdle()
        rule.onNodeWithText("Приостановлен").assertExists()
        rule.onNodeWithText("Проверяем оплату").assertExists()
        // After those checks the stub's payment row is still "pending" and the app still counts
        // the account as suspended.
        assertEquals("pending", stub.row("payments", 2)!!.getString("status"))
        assertTrue(app.suspended.value)
    }

    @Test fun paymentThatSucceedsGivesAccessBack() {
        open("debtor")
        rule.onAllNodes(hasText("Оплатить ", substring = true))[0].performClick()
        rule.waitUntil(10_000) { shown("Оплата") }
        // Test code alone plays the bank: the payment succeeds and the account is active again.
        stub.row("payments", 2)!!.put("status", "succeeded")
        stub.row("invoices", 2)!!.put("paid_value", 3000)
        stub.account(2)!!.put("billing_status", "active")
        rule.onNodeWithContentDescription("Назад").performClick()
        // Right after Back the state has not been fetched again yet, so suspension still holds
        // until the looper runs on.
        assertTrue(app.suspended.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Both the screen text and app.suspended must change. A toast "Оплата прошла" is then
        // expected among the current toasts.
        rule.waitUntil(10_000) { shown("Задолженности нет") && !app.suspended.value }
        assertTrue(Toasts.items.value.any { it.text == "Оплата прошла" })
    }

    @Test fun invoiceOpensItsPrintablePage() {
        open("debtor")
        scrollTo("Оплатить этот счёт")
        // A tap on the title itself: the row's middle is its pay button.
        rule.onNodeWithText("№ 2-0001 за январь 2025", useUnmergedTree = true).performClick()
        rule.waitUntil(10_000) { shown("Счёт № 2-0001") }
        // The invoice page is loaded from /billing/invoice/2/print/, and its text as served must
        // name invoice 2-0001.
        assertEquals(stub.url + "/billing/invoice/2/print/", loaded().first)
        assertTrue(pageText().contains("Invoice 2-0001"))
        // The print button is tapped and the page closed. The test only checks that the invoice
        // row is back and that suspension is unchanged.
        rule.onNodeWithContentDescription("Печать или PDF").performClick()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("№ 2-0001 за январь 2025").assertExists()
        assertTrue(app.suspended.value)
    }

    @Test fun offerIsReadAndAccepted() {
        // The "operator" user is used for the offer and requisites tests; "debtor" is used for the
        // payment ones.
        open("operator")
        scrollTo("Прочитать")
        rule.onNodeWithText("Прочитать").performClick()
        rule.waitUntil(10_000) { shown("Публичная оферта") }
        assertEquals(stub.url + "/offer/", loaded().first)
        rule.onNodeWithContentDescription("Назад").performClick()
        scrollTo("Принимаю условия")
        rule.onNodeWithText("Принимаю условия").performClick()
        // The accept button disappearing marks the acceptance as done. The stored accepted version
        // is then read from the stub.
        rule.waitUntil(10_000) { !shown("Принимаю условия") }
        scrollTo(", редакция 2025-01.", substring = true)
        assertEquals("2025-01", stub.row("billing_accounts", 1)!!.getString("offer_accepted_version"))
    }

    @Test fun requisitesAreSavedWithInnAndKpp() {
        open("operator")
        scrollTo("Сохранить реквизиты")
        // "7712 345 678" is typed with spaces, and the stored INN is expected without them
        // ("7712345678").
        rule.onNodeWithText("7701234567").performTextReplacement("7712 345 678")
        rule.onNodeWithText("770101001").performTextReplacement("771201001")
        scrollTo("Сохранить реквизиты")
        rule.onNodeWithText("Сохранить реквизиты").performClick()
        rule.waitUntil(10_000) { requisites().getString("inn") == "7712345678" }
        assertEquals("771201001", requisites().getString("kpp"))
        // Fields that were not touched, such as legal_name, keep their stored value after the
        // save.
        assertEquals("ООО «Северный парк»", requisites().getString("legal_name"))
    }

    @Test fun emptyRequiredFieldIsRefused() {
        open("operator")
        scrollTo("Сохранить реквизиты")
        rule.onNodeWithText("ООО «Северный парк»").performTextClearance()
        scrollTo("Сохранить реквизиты")
        rule.onNodeWithText("Сохранить реквизиты").performClick()
        // The error text is the server's own field message. The log check below shows the POST was
        // sent, so the refusal comes from the server, and the stored name stays as it was.
        rule.waitUntil(10_000) { shown("legal_name: This field is required.") }
        assertEquals("ООО «Северный парк»", requisites().getString("legal_name"))
        assertFalse(stub.log.none { it == "POST /api/billing/requisites/" })
    }
}
