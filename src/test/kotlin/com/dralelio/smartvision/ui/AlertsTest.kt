/*
 * Shows AlertsScreen with a ToastHost in a compose rule after signing in. Its view model then
 * reads and writes alert settings, Telegram chats and the alert log on a StubServer. open() waits
 * for the enabled banner and the connected chat. Tests act on the screen, then check the stub's
 * rows, the API's reply or intents that Robolectric recorded. The viewer case checks for the
 * read-only note and for the absence of the editing buttons.
 */
package com.dralelio.smartvision.ui

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.app
import com.dralelio.smartvision.await
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.data.api.alertsData
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.alerts.AlertsScreen
import com.dralelio.smartvision.ui.components.ToastHost
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The alert jobs on AlertsScreen, its real view model and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @get:Rule val rule = createComposeRule()
    private val stub = StubServer()

    /**
     * Each test calls this itself, because the viewer test signs in as another user.
     */
    private fun open(user: String = "operator") {
        // Toasts outlive a test; an old one would lie over the top bar.
        Toasts.items.value.forEach { Toasts.dismiss(it.id) }
        awaitAuth<Auth.SignedOut>()
        signIn(stub, user)
        // ToastHost sits beside the screen so toast texts, such as the save confirmation, can be
        // found.
        rule.setContent { PanoTheme { Box { AlertsScreen(); ToastHost(0.dp) } } }
        rule.waitUntil(10_000) { has(tr("Оповещения включены")) && has("Дежурная смена") }
    }

    @After fun stop() = stub.close()

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The stub's stored settings row with id 1; !! fails the test if it is missing.
     */
    private val saved get() = stub.row("alert_settings", 1)!!

    @Test fun settingsAreSavedAndReadBack() {
        open()
        // One tap turns the recovery trigger off, as the read-back below expects.
        rule.onNodeWithText(tr("Камера вернулась")).performScrollTo().performClick()
        // The threshold field is found by its current value, 300, and replaced with 600.
        rule.onNodeWithText("300").performScrollTo().performTextReplacement("600")
        rule.onNodeWithText(tr("Сохранить")).performClick()
        rule.waitUntil(10_000) { has(tr("Сохранено")) }
        // Read back through the app's API rather than the stub, so the check covers the reading
        // side too.
        val back = await { app.api.alertsData() }.settings
        assertFalse(back.getBoolean("trigger_recovery"))
        assertEquals(600, back.getInt("downtime_threshold_sec"))
    }

    @Test fun aBadNumberIsRefusedAndTheDraftKept() {
        open()
        // Text that is not a whole number is refused with a message naming the field. The stored
        // value stays 300 and the unsaved-changes note remains.
        rule.onNodeWithText("300").performScrollTo().performTextReplacement("5 мин")
        rule.onNodeWithText(tr("Сохранить")).performClick()
        rule.waitUntil(10_000) { has("downtime_threshold_sec: Enter a whole number.") }
        assertEquals(300, saved.getInt("downtime_threshold_sec"))
        assertTrue(has(tr("есть несохранённые изменения")))
    }

    @Test fun testNotificationGoesToTheConnectedChat() {
        open()
        rule.onNodeWithText(tr("Проверить Telegram")).performScrollTo().performClick()
        rule.waitUntil(10_000) { has("Test message sent to Дежурная смена") }
        // The test send is logged as the newest alert_log row.
        assertEquals("test", stub.rows("alert_log").last().getString("event_type"))
    }

    @Test fun alertLogShowsEntriesWithTheirStatus() {
        open()
        // Scrolling to a sent entry brings the log into view. It holds two entries for one camera
        // and a failed one with its reason.
        rule.onNodeWithText("sent").performScrollTo()
        assertEquals(2, rule.onAllNodesWithText("Парковка · downtime").fetchSemanticsNodes().size)
        assertTrue(has("failed") && has("SMTP server is not set"))
    }

    @Test fun telegramChatsConnectByLinkAndCode() {
        open()
        rule.onNodeWithText(tr("Подключить чат")).performScrollTo().performClick()
        // The connect button opens the bot link in a VIEW intent that carries the current code.
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://t.me/alerts_test_bot?start=K7P2QX", link.dataString)
        // A new code replaces the old one, whose line then disappears.
        rule.onNodeWithText(tr("Новый код")).performClick()
        rule.waitUntil(10_000) { !has(tr("Код подключения: {code}", "code" to "K7P2QX")) }
        rule.onNodeWithContentDescription(tr("Отключить чат {title}", "title" to "Дежурная смена")).performClick()
        rule.waitUntil(10_000) { !has("Дежурная смена") }
        // Disconnecting the only chat leaves the stub's chat list empty.
        assertTrue(stub.row("telegram", 1)!!.getJSONArray("chats").length() == 0)
    }

    @Test fun viewerSeesTheSettingsButCannotChangeThem() {
        open("viewer")
        assertTrue(has(tr("Ваша роль позволяет смотреть настройки, но не менять их.")))
        assertFalse(has(tr("Сохранить")) || has(tr("Проверить Telegram")) || has(tr("Новый код")))
    }
}
