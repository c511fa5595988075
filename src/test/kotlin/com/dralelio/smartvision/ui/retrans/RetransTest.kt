/*
 * Tests the retranslators list, editor and card screens, each set directly with its callbacks,
 * against a StubServer whose retranslators, retrans_objects and retrans_jobs rows are read back
 * after each action. Sign-in goes through app.signIn and waits for the Ready state, and leftover
 * toasts are dismissed, so toast waits see only this test's messages. View-model work resumes on
 * the main looper, which helpers such as toast and until drain by hand on each poll. One test
 * changes the default time zone, and stop restores the zone saved when the test was built.
 */
package com.dralelio.smartvision.ui.retrans

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.app
import com.dralelio.smartvision.await
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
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

/** The retranslators section's jobs against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RetransTest {
    // Effects run on the main thread as in the app, so the editors' loads resume there and not on the IO thread.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val stub = StubServer()

    /**
     * Signs in through app.signIn with the stub's url, then blocks until the auth state reports
     * Ready, so the screens load with a session.
     */
    @Before fun signIn() {
        awaitAuth<Auth.SignedOut>()
        await { app.signIn(stub.url, "operator", "secret") }
        awaitAuth<Auth.Ready>()
        // Toasts outlive a test: earlier ones must not answer for this one.
        Toasts.items.value.forEach { Toasts.dismiss(it.id) }
    }

    /**
     * Read when the test instance is built, before any test changes the default zone.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Putting the zone back keeps the backfill test's zone from reaching later tests in the same
     * process.
     */
    @After fun stop() { stub.close(); TimeZone.setDefault(zone) }

    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()
    private fun show(text: String) = rule.waitUntil(10_000) { nodes(text).isNotEmpty() }
    // The view models' work resumes on the main looper, which the test thread runs by hand.
    private fun toast(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Toasts.items.value.any { it.text == text }
    }
    /**
     * The same drain-and-poll loop as toast, for any condition on stub rows or nodes.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    /**
     * Null once the stub has no retranslator with that id.
     */
    private fun channel(id: Long) = stub.row("retranslators", id)
    /**
     * Finds the row that links a tracker to a retranslator; first throws when there is none, so a
     * bare call works as an assertion that the link exists.
     */
    private fun objectOf(retrans: Long, tracker: Long): JSONObject =
        stub.rows("retrans_objects").first { it.optLong("retrans_id") == retrans && it.optLong("tracker_id") == tracker }
    /**
     * Editable fields in screen order; the indices depend on what the form shows, such as the
     * extra field a protocol asks for.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    // The card lays out its parts as they load: scroll once the one asked for is there.
    private fun scrollTo(text: String) =
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * The delete test watches onBack; the third callback is a no-op here.
     */
    private fun card(id: Long, onBack: () -> Unit = {}) =
        rule.setContent { PanoTheme { RetransCardScreen(id, onBack, {}) } }

    @Test fun listRetranslatorsWithAFilter() {
        rule.setContent { PanoTheme { RetransScreen({}, {}) } }
        show("НИС региона")
        // The stub starts with two channels, both active.
        rule.onNodeWithText("2 канала · включено 2").assertExists()
        rule.onNodeWithText("Соединение отклонено").assertExists()
        // The error filter keeps only the channel in an error state; the disabled filter then
        // leaves nothing, since both channels are on.
        rule.onNodeWithText("С ошибками").performClick()
        rule.waitUntil(10_000) { nodes("Ространснадзор").isEmpty() }
        rule.onNodeWithText("НИС региона").assertExists()
        rule.onNodeWithText("Выключенные").performClick()
        show("Под фильтр ничего не попало")
    }

    @Test fun switchARetranslatorOnOrOff() {
        rule.setContent { PanoTheme { RetransScreen({}, {}) } }
        show("Ространснадзор")
        // The first toggle belongs to channel 1, so the enabled count drops from two to one.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        toast("Ретранслятор выключен")
        assertFalse(channel(1)!!.getBoolean("is_active"))
        show("2 канала · включено 1")
    }

    @Test fun createARetranslator() {
        var saved = 0L
        rule.setContent { PanoTheme { RetransEditScreen(null, {}, { saved = it }) } }
        show("Новый ретранслятор")
        field(0).performTextInput("Заказчик")
        field(1).performTextInput("rx.example.ru")
        // The typed port holds a space and a letter, yet 20630 is stored, so only its digits are
        // kept.
        field(2).performTextInput("20 630x")
        // EGTS asks for the dispatcher's id.
        field(3).performTextInput("15")
        rule.onNodeWithText("Создать").performClick()
        toast("Ретранслятор создан")
        // The stub's two channels hold ids 1 and 2, so the new one is 3, the same id the save
        // callback receives.
        val r = channel(3)!!
        assertEquals(3L, saved)
        assertEquals("rx.example.ru", r.getString("host"))
        assertEquals(20630, r.getInt("port"))
        assertEquals(15L, r.getLong("dispatcher_id"))
        // No tracker was ticked, and the new channel is stored with all_trackers set.
        assertTrue(r.getBoolean("all_trackers"))
    }

    @Test fun emptyHostOrBadPortIsRefused() {
        rule.setContent { PanoTheme { RetransEditScreen(null, {}, {}) } }
        show("Новый ретранслятор")
        field(0).performTextInput("Заказчик")
        // Each refusal shows its message without a request; the log check at the end proves that
        // no attempt reached create.
        rule.onNodeWithText("Создать").performClick()
        show("Укажите адрес приёмника")
        field(1).performTextInput("rx.example.ru")
        // 0 lies outside 1..65535, so the port is refused even though the host is now filled.
        field(2).performTextInput("0")
        rule.onNodeWithText("Создать").performClick()
        show("Порт: число от 1 до 65535")
        assertTrue(stub.log.none { it.startsWith("POST /api/retranslators/create/") })
    }

    @Test fun editARetranslatorsAuthAndTrackers() {
        rule.setContent { PanoTheme { RetransEditScreen(2, {}, {}) } }
        show("Ретранслятор «НИС региона»")
        // Wialon IPS asks for a password; the channel sends only the trackers ticked.
        field(3).performTextInput("s3cret")
        show("Погрузчик")
        rule.onNodeWithText("Погрузчик").performScrollTo().performClick()
        rule.onNodeWithText("Сохранить").performClick()
        toast("Сохранено")
        assertEquals("s3cret", channel(2)!!.getString("password"))
        // objectOf throws unless a link for channel 2 and tracker 2 now exists, so this line is
        // the assertion.
        objectOf(2, 2)
    }

    @Test fun cardShowsStateRewindsAndDeletes() {
        var back = false
        card(1) { back = true }
        show("Соединение установлено")
        rule.onNodeWithText("1520").assertExists()
        // Rewinding to the present skips the 42 queued records and leaves the queue count at zero.
        rule.onNodeWithText("С текущего момента").performClick()
        rule.onNodeWithText("Начать").performClick()
        toast("Отсчёт с текущего момента, пропущено записей: 42")
        assertEquals(0L, channel(1)!!.getLong("queued"))
        rule.onNodeWithText("Удалить").performClick()
        // onLast picks the dialog's confirm button rather than the card's own Delete.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        toast("Ретранслятор удалён")
        // Deleting calls onBack, so the card leaves itself once the channel is gone.
        assertTrue(back)
        assertNull(channel(1))
    }

    @Test fun editObjectNumbersAndPerObjectEnable() {
        card(2)
        // Scrolling waits until the numbers section has loaded, so field 0 is then its first
        // number input.
        scrollTo("Сохранить номера")
        // Wialon IPS takes a string number at the receiver.
        field(0).performTextInput("A-77")
        // onLast takes the last toggle, the per-object switch, and turns object 1 off.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.onNodeWithText("Сохранить номера").performClick()
        toast("Сохранено объектов: 1")
        assertEquals("A-77", objectOf(2, 1).getString("ident"))
        assertFalse(objectOf(2, 1).getBoolean("is_enabled"))
    }

    @Test fun clearedOidGoesBackToTheDefault() {
        card(1)
        scrollTo("Сохранить номера")
        field(0).performTextInput("555")
        rule.onNodeWithText("Сохранить номера").performClick()
        // The toast comes once the saved numbers are read back.
        toast("Сохранено объектов: 1")
        // optLong gives 0 both for a missing oid and for a zero one, so the later wait passes
        // whichever way the default is stored.
        assertEquals(555L, objectOf(1, 1).optLong("oid"))
        field(0).performTextClearance()
        rule.onNodeWithText("Сохранить номера").performClick()
        until { objectOf(1, 1).optLong("oid") == 0L }
    }

    @Test fun backfillJobCreatedListedAndCancelled() {
        // A non-UTC zone makes the shown period differ from the UTC text the job row stores.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"))
        card(1)
        show("Досылка")
        rule.onNodeWithText("Досылка").performClick()
        scrollTo("Дослать")
        rule.onNodeWithText("Дослать").performClick()
        toast("Досылка поставлена в очередь")
        scrollTo("В очереди")
        // The row shows the period in the phone's zone, not the UTC text the app sent.
        val job = stub.rows("retrans_jobs").single()
        val f = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Asia/Yekaterinburg"))
        // Formats a stored bound of the job in the phone's zone, as the row shows it.
        fun local(key: String) = f.format(OffsetDateTime.parse(job.getString(key)))
        rule.onNodeWithText("${local("start")} … ${local("end")}").assertExists()
        rule.onNodeWithText("Отменить").performClick()
        toast("Досылка отменена")
        scrollTo("Отменено")
        // Cancelling keeps the job row and marks it cancelled instead of deleting it.
        assertEquals("cancelled", stub.rows("retrans_jobs").single().getString("status"))
    }

    @Test fun backfillLongerThanTheMaximumIsRefused() {
        // With a limit of zero days even the default period is too long, so the form refuses it
        // and no job row appears.
        stub.db.getJSONObject("bootstrap").getJSONObject("retrans").put("max_job_days", 0)
        card(1)
        show("Досылка")
        rule.onNodeWithText("Досылка").performClick()
        scrollTo("Дослать")
        rule.onNodeWithText("Дослать").performClick()
        until { nodes("Не больше 0 суток за раз").isNotEmpty() }
        assertTrue(stub.rows("retrans_jobs").isEmpty())
    }

    @Test fun exchangeLog() {
        card(1)
        show("Журнал")
        rule.onNodeWithText("Журнал").performClick()
        // Twelve sent packets show as one line with a count.
        show("Отправлено ×12")
        rule.onNodeWithText("EGTS: принято").assertExists()
    }
}
