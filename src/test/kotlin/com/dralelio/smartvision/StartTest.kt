/*
 * Drives MainActivity under Robolectric against a StubServer to check the start, sign-in, account,
 * theme, language, update and tab flows end to end. Before each test the setup waits for the app's
 * own first start to reach Auth.SignedOut and marks the device online. Most tests then sign in
 * through the shared helpers, launch the activity and find nodes by their translated text through
 * tr. Assertions read the screen, the stub's tables and request log, and the app's stores. The
 * teardown closes the activity and the server and puts the language back to Russian, because I18n
 * is shared by every test in the process.
 */
package com.dralelio.smartvision

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performScrollTo
import com.dralelio.smartvision.data.api.AuthApi
import com.dralelio.smartvision.i18n.trp
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.i18n.LangStore
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.theme.ThemeMode
import com.dralelio.smartvision.ui.theme.ThemeStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, sign-in and account jobs through MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty rule sets no content of its own and finds nodes in whatever the launched
     * MainActivity composes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A fresh server for each test instance, closed in the teardown.
     */
    private val stub = StubServer()
    /**
     * Null until launch() runs, so the teardown closes the activity only when a test got that far.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Waiting for SignedOut lets the app's own start finish before a test changes the server
     * address or signs in. deviceOnline makes the connectivity check see internet.
     */
    @Before fun firstStartEnds() {
        awaitAuth<Auth.SignedOut>()
        deviceOnline()
    }

    /**
     * The language reset matters: a test that switched to English would otherwise make the next
     * test's Russian-text lookups miss.
     */
    @After fun stop() {
        scenario?.close()
        stub.close()
        I18n.setLang("ru")
    }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    /**
     * Bar tabs are matched by content description plus a click action, so the same word shown
     * elsewhere on screen does not match.
     */
    private fun tab(label: String) = rule.onNode(hasContentDescription(label) and hasClickAction())
    /**
     * All editable nodes in composition order. On the sign-in form, index 0 is the server address,
     * 1 the login and 2 the password, as the tests below use them.
     */
    private fun fields() = rule.onAllNodes(hasSetTextAction())
    /**
     * Exact-text match over all nodes, polled for up to 30 s of real time.
     */
    private fun waitText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * With only a login, the sign-in tap must be refused on the phone: the error shows and no POST
     * reaches the stub. Adding the password then reaches the shell, whose more tab appears, and
     * the session becomes Ready as operator. The pill is matched by its template's text before
     * {latency}, so any measured delay fits.
     */
    @Test fun signInThroughTheFormAndAnEmptyFieldRefused() {
        app.setServerUrl(stub.url)
        launch()
        // The pill under the form says the server answers.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(tr("Сервер на связи · {latency} мс").substringBefore("{"), substring = true)).fetchSemanticsNodes().isNotEmpty() }
        fields()[1].performTextInput("operator")
        rule.onNodeWithText(tr("Войти")).performClick()
        waitText(tr("Введите логин и пароль"))
        // Log entries are method plus path, so a sign-in request would both start with POST and
        // end with /login/.
        assertTrue(stub.log.none { it.endsWith("/login/") && it.startsWith("POST") })
        fields()[2].performTextInput("secret")
        rule.onNodeWithText(tr("Войти")).performClick()
        waitText(tr("Ещё"))
        assertEquals("operator", awaitAuth<Auth.Ready>().boot.me.username)
    }

    /**
     * Walks the form's failures in order: a malformed address, five wrong passwords, then a sixth
     * try refused as too many attempts even with the right password. Pointing the address at a
     * port where nothing listens then turns the pill offline while the countdown stays and no
     * token is stored.
     */
    @Test fun loginErrorsClearThePasswordCountDownAndThePillSeesTheServerDown() {
        app.setServerUrl(stub.url)
        launch()
        fields()[1].performTextInput("operator")
        // performTextInput appends and the address field may already hold text, so it is cleared
        // before each new address.
        fields()[0].performTextClearance()
        fields()[0].performTextInput("bad host")
        rule.onNodeWithText(tr("Войти")).performClick()
        waitText(tr("Адрес сервера указан неверно"))
        fields()[0].performTextClearance()
        fields()[0].performTextInput(stub.url)
        repeat(5) {
            // Each refusal empties the password field, so the next wrong entry needs no clearing.
            fields()[2].performTextInput("wrong")
            rule.onNodeWithText(tr("Войти")).performClick()
            waitText(tr("Неверный логин или пароль"))
            // The wrong password is cleared and its field focused for the next try.
            fields()[2].assertIsFocused()
            assertEquals("", fields()[2].fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        }
        fields()[2].performTextInput("secret")
        rule.onNodeWithText(tr("Войти")).performClick()
        // This sixth attempt carries the right password, yet the answer is the too-many-attempts
        // error.
        waitText(tr("Слишком много попыток входа. Подождите и попробуйте снова."))
        // The countdown is matched by its leading words, since the seconds in it change.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(tr("Повторите через"), substring = true)).fetchSemanticsNodes().isNotEmpty() }
        fields()[0].performTextClearance()
        // No tap follows: changing the address alone is expected to bring the pill to its offline
        // text.
        fields()[0].performTextInput("http://127.0.0.1:9")
        waitText(tr("Нет связи с сервером · повторить"))
        rule.onAllNodes(hasText(tr("Повторите через"), substring = true))[0].assertIsDisplayed()
        // No attempt succeeded, so no token may have been saved.
        assertNull(app.store.token())
    }

    /**
     * A signed-in start against an unreachable address ends on the offline blocker with the token
     * kept, and Retry after the address is fixed reaches the shell. A second unreachable start is
     * checked at Auth.Offline, and signing out from the blocker drops the token with no server
     * answering.
     */
    @Test fun offlineBlockerRetriesAndSignsOut() {
        signIn(stub)
        // The server stops answering: the start ends on the blocker, the token is kept.
        app.setServerUrl("http://127.0.0.1:9")
        // start() is run again after the address change so the session is checked against it. The
        // activity is launched only afterwards, to show that start's outcome.
        app.start()
        launch()
        waitText(tr("Нет связи с сервером"))
        app.setServerUrl(stub.url)
        rule.onNodeWithText(tr("Повторить")).performClick()
        waitText(tr("Ещё"))
        app.setServerUrl("http://127.0.0.1:9")
        app.start()
        // The activity is already up here, so the blocker is checked through the auth state first,
        // then on screen.
        awaitAuth<Auth.Offline>()
        waitText(tr("Повторить"))
        rule.onNodeWithText(tr("Выйти")).performClick()
        awaitAuth<Auth.SignedOut>()
        assertNull(app.store.token())
    }

    /**
     * The debtor account lands on the suspension wall with no bar behind it. Its billing button
     * opens billing, and Back returns to the wall.
     */
    @Test fun suspendedAccountShowsTheWall() {
        signIn(stub, "debtor")
        launch()
        waitText(tr("Доступ приостановлен"))
        rule.onAllNodesWithText(tr("Ещё")).assertCountEquals(0)
        rule.onNodeWithText(tr("Открыть биллинг")).performClick()
        waitText(tr("Биллинг"))
        pressBack()
        waitText(tr("Открыть биллинг"))
    }

    @Test fun accountListsPhonesAndDisconnectsOne() {
        signIn(stub)
        // A second session for the same user under another install id and device name gives the
        // account page a phone other than this one.
        await { AuthApi.login(stub.url, "operator", "secret", "other-phone", "Pixel 8") }
        launch()
        openAccount()
        waitText("Pixel 8")
        // The current phone carries a marker; Pixel 8 carries a disconnect button named after it.
        rule.onNodeWithText(tr("этот")).assertIsDisplayed()
        rule.onNodeWithContentDescription(tr("Отключить телефон {name}", "name" to "Pixel 8")).performClick()
        // The second tap confirms in the dialog that the first one opened.
        rule.onNodeWithText(tr("Отключить")).performClick()
        waitText(tr("Телефон отключён"))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Pixel 8").fetchSemanticsNodes().isEmpty() }
        // single fails unless exactly one session row has that install id.
        assertTrue(stub.rows("sessions").single { it.getString("install_id") == "other-phone" }.getBoolean("revoked"))
    }

    @Test fun signOutFromTheAccount() {
        signIn(stub)
        launch()
        openAccount()
        // The first sign-out button sits low on the account page and opens a confirmation; that
        // dialog's button is the second node with the same text.
        rule.onNodeWithText(tr("Выйти")).performScrollTo().performClick()
        rule.onAllNodesWithText(tr("Выйти"))[1].performClick()
        waitText(tr("Войти"))
        assertNull(app.store.token())
        // Polled because the revoke request can land after the form is back. optBoolean reads a
        // missing flag as false, so every row must have been marked.
        rule.waitUntil(10_000) { stub.rows("sessions").all { it.optBoolean("revoked") } }
    }

    @Test fun themeChoiceIsKeptAcrossStarts() {
        signIn(stub)
        launch()
        openAccount()
        // The tap changes ThemeStore at once, with no wait needed.
        rule.onNodeWithText(tr("Тёмная")).performClick()
        assertEquals(ThemeMode.Dark, ThemeStore.mode.value)
        // Set directly, then loaded back, so the next assertion shows the choice was written and
        // not only held in memory.
        ThemeStore.set(app, ThemeMode.Auto)
        // A new start reads the saved choice.
        ThemeStore.load(app)
        assertEquals(ThemeMode.Auto, ThemeStore.mode.value)
        // This time the choice goes through the UI, and load() again shows that it was written.
        rule.onNodeWithText(tr("Светлая")).performClick()
        ThemeStore.load(app)
        assertEquals(ThemeMode.Light, ThemeStore.mode.value)
    }

    /**
     * Switching to English must save the choice and start a task-clearing restart before the
     * process exits.
     */
    @Test fun languageSwitchSavesEnglishAndRestarts() {
        signIn(stub)
        launch()
        openAccount()
        // The restart ends the process; here it only throws, so the rest can be looked at.
        val guard = object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        }
        System.setSecurityManager(guard)
        try {
            runCatching { rule.onNodeWithText("English").performClick() }
            runCatching { rule.waitForIdle() }
        } finally {
            // Cleared in finally, so later tests run without the guard even if the click fails.
            System.setSecurityManager(null)
        }
        val restart = shadowOf(app).nextStartedActivity
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The choice lives under the key lang in the pano preferences, which the next test writes
        // directly.
        assertEquals("en", app.getSharedPreferences("pano", Context.MODE_PRIVATE).getString("lang", null))
    }

    @Test fun savedEnglishShowsTheAppInEnglishAtStart() {
        // commit() writes synchronously, so LangStore.load sees the value at once.
        app.getSharedPreferences("pano", Context.MODE_PRIVATE).edit().putString("lang", "en").commit()
        LangStore.load(app, hadSignIn = true)
        signIn(stub)
        launch()
        openAccount()
        // Section headers are shown in upper case, hence MY PHONES.
        rule.onNodeWithText("MY PHONES").assertIsDisplayed()
        rule.onNodeWithText("Sign out").assertIsDisplayed()
    }

    /**
     * The offer is sought only after the compose clock is pushed 11 s ahead. It shows version 3.4
     * with its note, and skipping stores version code 34 and removes the card.
     */
    @Test fun updateIsOfferedAndSkipped() {
        signIn(stub)
        launch()
        rule.mainClock.advanceTimeBy(11_000)
        waitText(tr("Доступна версия {version}", "version" to "3.4"))
        rule.onNodeWithText("Быстрее открывается видео.").assertIsDisplayed()
        rule.onNodeWithText(tr("Пропустить")).performClick()
        assertEquals(34L, com.dralelio.smartvision.update.skippedVersionCode(app))
        rule.onAllNodesWithText(tr("Пропустить")).assertCountEquals(0)
    }

    @Test fun updateDownloadsAndHandsThePackageToTheInstaller() {
        signIn(stub)
        launch()
        rule.mainClock.advanceTimeBy(11_000)
        waitText(tr("Пропустить"))
        // trp gives the update button's text in the context named by its first argument.
        rule.onNodeWithText(trp("установка", "Обновить")).performClick()
        // peek looks without consuming. When the next intent is something else,
        // nextStartedActivity removes it, so a later poll sees the one after, until the VIEW
        // intent comes up.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW ||
            shadowOf(app).nextStartedActivity?.action == Intent.ACTION_VIEW }
        val apk = java.io.File(app.cacheDir, "updates/update.apk")
        // The downloaded package must be the 200 000 bytes served for the update.
        assertEquals(200_000L, apk.length())
    }

    /**
     * Reaches the account page through the more popover, where the account entry is the clickable
     * node starting with the account name and a separator. The page counts as open once its
     * upper-case phones header shows.
     */
    private fun openAccount() {
        waitText(tr("Ещё"))
        rule.onNodeWithText(tr("Ещё")).performClick()
        rule.onNode(hasText("Северный парк · ", substring = true) and hasClickAction()).performClick()
        waitText(tr("Мои телефоны").uppercase())
    }

    /**
     * Users is picked from the popover, then the video tab replaces it. A second tap on the active
     * video tab emits its key on TabEvents.reselect, and two taps on more open and close the
     * popover.
     */
    @Test fun tabsSwitchSectionsAndThePopoverOpensAndCloses() {
        signIn(stub)
        launch()
        waitText(tr("Ещё"))
        // Users comes last in SECTIONS, so it always sits in the popover; video stays in the bar.
        rule.onNodeWithText(tr("Ещё")).performClick()
        rule.onNodeWithText(tr("Пользователи")).performClick()
        waitText("viewer")
        tab(trp("вкладка", "Видео")).performClick()
        waitText(tr("Видеомониторинг"))
        rule.onAllNodesWithText("viewer").assertCountEquals(0)
        // A tap on the active tab at its root asks the section to scroll up.
        val reselected = kotlinx.coroutines.CompletableDeferred<String>()
        // Unconfined starts the collector at once, so it is already waiting on reselect when the
        // tap emits.
        val job = kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Unconfined) {
            reselected.complete(com.dralelio.smartvision.ui.TabEvents.reselect.first())
        }
        tab(trp("вкладка", "Видео")).performClick()
        assertEquals("video", await { reselected.await() })
        job.cancel()
        rule.onNodeWithText(tr("Ещё")).performClick()
        rule.onNodeWithText(tr("Открыть веб-кабинет")).assertIsDisplayed()
        rule.onNodeWithText(tr("Ещё")).performClick()
        rule.onAllNodesWithText(tr("Открыть веб-кабинет")).assertCountEquals(0)
    }
}
