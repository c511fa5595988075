/*
 * Drives GateCardScreen for post 1 under Robolectric against a StubServer, checking the journal,
 * barrier opening, live events, filters, the detail sheet, CSV export and mode switching. Each
 * test signs in through start, renders the card through card, then waits with show or toast; on
 * each poll these helpers step the paused main looper by 100 ms or run its due tasks. Afterwards
 * the test reads the stub's rows or request log to confirm what the screen sent. stop destroys the
 * activity before it closes the stub, so the card's effects end while the server still answers.
 */
package com.dralelio.smartvision.ui.gate

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.saveDocument
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gate card's jobs (events, barrier, mode) against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GateCardTest {
    // Effects run on the main thread as in the app (the card's players must be touched there).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * JUnit builds a new GateCardTest for each test, so every test gets its own StubServer, and
     * stop closes it.
     */
    private val stub = StubServer()

    /**
     * Waits for the signed-out state before signing in, so each test starts from the same auth
     * state and its session points at this test's stub.
     */
    @Before fun start() { awaitAuth<Auth.SignedOut>(); signIn(stub) }

    // The card's effects end with the activity, before the next test's main thread takes over.
    @After fun stop() { rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED); stub.close() }

    /**
     * Fetches without asserting, so callers can check for absence (an empty list) as well as
     * presence.
     */
    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()
    // The main looper's clock moves only when told: each check lets 100 ms of the app's time pass.
    private fun until(ms: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(ms) {
        // Advancing the looper inside the poll is what lets delayed work such as refreshes and
        // debounces run; without it the condition would see no progress until the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
    /**
     * A larger ms, as liveEventsFeed passes with 20 000, gives rows that the card did not create
     * itself longer to show up.
     */
    private fun show(text: String, ms: Long = 10_000) = until(ms) { nodes(text).isNotEmpty() }
    private fun toast(text: String) = until(10_000) {
        // Runs only the tasks already due and does not move the clock, then looks for a toast
        // whose text matches exactly.
        shadowOf(Looper.getMainLooper()).idle()
        Toasts.items.value.any { it.text == text }
    }
    /**
     * Renders post 1 with an empty back callback; onCamera receives the id the card passes when a
     * camera row is tapped.
     */
    private fun card(onCamera: (Long) -> Unit = {}) = rule.setContent { PanoTheme { GateCardScreen(1, {}, onCamera) } }

    @Test fun gateCardWithVideoAndJournal() {
        // Starts at 0, so the assertion below proves that the click passed id 1 and did not leave
        // the default.
        var camera = 0L
        card { camera = it }
        // A plate from the journal on screen shows that the card has loaded before the other rows
        // are asserted.
        show("А123ВС77")
        rule.onNodeWithText("Главный въезд").assertExists()
        rule.onNodeWithText("Проезды").assertExists()
        rule.onNodeWithText("М555ММ99").assertExists()
        rule.onNodeWithText("Въезд · Въезд").performClick()
        assertEquals(1L, camera)
    }

    @Test fun openTheBarrier() {
        card()
        show("А123ВС77")
        rule.onNodeWithText("Открыть").performClick()
        rule.onNodeWithText("Открыть шлагбаум?").assertExists()
        // onLast picks the dialog's confirm button, which shares its text with the card's button
        // and comes after it in the tree.
        rule.onAllNodesWithText("Открыть").onLast().performClick()
        // The dialog closes after the confirm, and the journal shows the opening with who did it.
        show("Въезд · вручную · operator")
        assertTrue(nodes("Открыть шлагбаум?").isEmpty())
        // The stub's last gate_events row is the one this confirm created, and its decision must
        // be manual.
        assertEquals("manual", stub.rows("gate_events").last().getString("decision"))
    }

    @Test fun liveEventsFeed() {
        card()
        show("А123ВС77")
        // The row goes straight into the stub, past the UI, so this checks that the card picks up
        // events it did not write itself.
        stub.insert("gate_events", JSONObject().put("gate_id", 1).put("ts", 1767270000).put("plate", "В321ОР50")
            .put("direction", "in").put("decision", "opened").put("source", "alpr"))
        // 20 000 ms instead of the default 10 000, because the row reaches the card only through
        // the card's own refresh.
        show("В321ОР50", 20_000)
    }

    @Test fun filterAndSearchTheJournal() {
        card()
        show("А123ВС77")
        // onFirst because more than one node can carry this text; the first one is the filter
        // chip.
        rule.onAllNodesWithText("Отказано").onFirst().performClick()
        // With the refused filter on, one row stays, so the count reads 1 and the А123ВС77 row
        // drops out.
        show("Найдено 1")
        assertTrue(nodes("А123ВС77").isEmpty())
        rule.onNodeWithText("О777ОО77").assertExists()
        // The first text field is the search box; the refused row's plate does not contain А123,
        // so the list empties and the count falls to 0.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("А123")
        show("Под фильтр ничего не попало")
        rule.onNodeWithText("Найдено 0").assertExists()
    }

    @Test fun aFilterClearedWhileItsAnswerIsOnTheWayStaysCleared() {
        card()
        show("А123ВС77")
        // While the test holds the stand-in, the filtered request waits there.
        synchronized(stub) {
            rule.onAllNodesWithText("Отказано").onFirst().performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            // Time for the request to leave the phone before the filter is cleared.
            Thread.sleep(300)
            rule.onAllNodesWithText("Все").onFirst().performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        // After the lock is released, waits until the events request shows in the stub's log
        // before looking at the screen.
        until { stub.log.contains("GET /api/gate/events/") }
        // Ten rounds of a 50 ms real sleep plus one looper step give a late answer time to be
        // applied and drawn if the screen were going to apply it.
        repeat(10) { Thread.sleep(50); until { true } }
        // The unfiltered list must remain: no filtered count, and the А123ВС77 row is still shown.
        assertTrue(nodes("Найдено 1").isEmpty())
        rule.onNodeWithText("А123ВС77").assertExists()
    }

    @Test fun theCardFollowsAnotherPost() {
        // Compose state, so assigning gate below recomposes the same screen with a new id instead
        // of setting fresh content.
        var gate by mutableStateOf(1L)
        rule.setContent { PanoTheme { GateCardScreen(gate, {}, {}) } }
        show("А123ВС77")
        gate = 2
        // Post 2's name on screen shows that the card has followed the new id.
        show("Склад")
        // The other post's journal is empty: nothing of the first one stays.
        until { nodes("А123ВС77").isEmpty() }
    }

    @Test fun passageDetailSheet() {
        card()
        show("А123ВС77")
        rule.onNodeWithText("А123ВС77").performClick()
        // Opening a journal row shows the detail sheet; the checks expect the plate's Latin
        // reading and the 2 зн. label from the stub's data.
        show("Прочитано как")
        rule.onNodeWithText("A123BC77").assertExists()
        rule.onNodeWithText("2 зн.").assertExists()
        until(10_000) { rule.onAllNodesWithContentDescription("Кадр проезда").fetchSemanticsNodes().isNotEmpty() }
        // The request log proves that the frame image was fetched from the stub's media path for
        // event 1.
        assertTrue(stub.log.contains("GET /media/gate/1.png"))
    }

    @Test fun exportTheJournalToCsv() {
        card()
        show("А123ВС77")
        rule.onNodeWithText("CSV").performClick()
        // The second value of saveDocument's result is read as the text of the written file.
        val file = saveDocument(rule.activity).second
        toast("Журнал сохранён")
        // Four lines are expected once trim has dropped the trailing newline.
        assertEquals(4, file.toString().trim().lines().size)
        // Fields are joined by semicolons, and the list kind is written as its label, not as a
        // code.
        assertTrue(file.toString().contains("М555ММ99;Чёрный список"))
    }

    @Test fun switchThePostMode() {
        card()
        show("А123ВС77")
        // performScrollTo first, since the mode chip may lie outside the visible part of the card.
        rule.onAllNodesWithText("Наблюдение").onFirst().performScrollTo().performClick()
        toast("Режим изменён")
        // The stub's gates row 1 must now hold the mode observe.
        assertEquals("observe", stub.row("gates", 1)!!.getString("mode"))
    }
}
