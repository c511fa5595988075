/*
 * Checks the passes tab of GateCardScreen for post 1 against a StubServer: listing, adding with
 * validation, editing day flags, deleting, importing a CSV through the content resolver, and
 * exporting. Before any test acts, passesTab opens the card, switches tabs and waits for a known
 * owner to appear. The assertions then read gate_passes rows straight from the stub. Text matching
 * in nodes uses substrings, while onNodeWithText calls match whole texts unless told otherwise.
 */
package com.dralelio.smartvision.ui.gate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.saveDocument
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.io.ByteArrayInputStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The passes tab of the gate card (part 2) against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GatePassesTest {
    /**
     * Dispatchers.Main makes the composition's effects run on the main looper, which until steps
     * by hand.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val stub = StubServer()

    /**
     * Same start as the other gate tests: wait until signed out, then sign in to this test's stub.
     */
    @Before fun start() { awaitAuth<Auth.SignedOut>(); signIn(stub) }

    /**
     * Only the stub is closed here; the activity is left to the rule.
     */
    @After fun stop() = stub.close()

    // Substrings: a pass row joins owner, direction and note into one line.
    private fun nodes(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes()
    private fun until(ms: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
    private fun show(text: String) = until { nodes(text).isNotEmpty() }
    /**
     * Polls through until, so the looper also advances 100 ms on each check while the toast is
     * awaited.
     */
    private fun toast(text: String) = until { Toasts.items.value.any { it.text == text } }
    /**
     * Only post 1's passes are read, fresh from the stub on each call, so counts reflect the
     * latest writes.
     */
    private fun passes() = stub.rows("gate_passes").filter { it.getLong("gate_id") == 1L }

    /** Opens the card of post 1 on its passes tab. */
    private fun passesTab() {
        rule.setContent { PanoTheme { GateCardScreen(1, {}, {}) } }
        // Waits for the tab label, since the card is still loading when setContent returns.
        show("Пропуска")
        rule.onNodeWithText("Пропуска").performClick()
        // A known owner in the list shows that the passes have loaded.
        show("Иванов И.")
    }

    @Test fun passesList() {
        passesTab()
        rule.onNodeWithText("А123ВС77").assertExists()
        rule.onNodeWithText("Не пускать", substring = true).assertExists()
    }

    @Test fun addAndEditAPass() {
        passesTab()
        // onNodeWithText matches whole texts here, so Пропуск finds the add button and not the
        // Пропуска tab.
        rule.onNodeWithText("Пропуск").performClick()
        show("Новый пропуск")
        rule.onNodeWithText("Добавить").performClick()
        show("Укажите госномер")
        // Still 2: submitting without a plate shows the error and writes nothing.
        assertEquals(2, passes().size)
        // Typed in lower case; the saved plate below is upper case, so the form normalises case.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("в321ор50")
        rule.onNodeWithText("Добавить").performClick()
        toast("Пропуск добавлен")
        assertEquals("В321ОР50", passes().last().getString("plate"))
        // A pass without seven day flags opens in the form as every day, and saves so.
        rule.onNodeWithText("М555ММ99").performClick()
        show("Удалить пропуск")
        rule.onNodeWithText("Сохранить").performClick()
        toast("Сохранено")
        // Row 2 is the pass just opened and saved; its days field must now hold seven ones.
        assertEquals("1111111", stub.row("gate_passes", 2)!!.getString("days"))
    }

    @Test fun deleteAPass() {
        passesTab()
        rule.onNodeWithText("Иванов И.", substring = true).performClick()
        // The delete button sits low in the sheet, hence the scroll; onFirst takes it even if
        // other nodes share the text.
        rule.onAllNodesWithText("Удалить пропуск").onFirst().performScrollTo().performClick()
        // onLast takes the confirm dialog's button, which comes after the sheet's.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        toast("Пропуск удалён")
        assertNull(stub.row("gate_passes", 1))
    }

    @Test fun importPassesFromCsv() {
        passesTab()
        val uri = Uri.parse("content://files/passes.csv")
        // Registers the CSV bytes for this URI, so that when the app opens the picked file it
        // reads them.
        shadowOf(rule.activity.contentResolver)
            .registerInputStream(uri, ByteArrayInputStream("А123ВС77;Иванов\nК456МН77;Петров\nнет номера\n".toByteArray()))
        // The import chip that is tapped sets the list kind; here it is white, as the last
        // assertion checks.
        rule.onAllNodesWithText("Белый список").onFirst().performClick()
        val activity = shadowOf(rule.activity)
        // Captures the picker the app launched and answers it with OK and the URI, as a user
        // choosing the file would.
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The three lines give one added, one already present and one with no plate that cannot be
        // read.
        toast("Добавлено 1, уже были 1, не распознано 1")
        assertTrue(passes().any { it.getString("plate") == "К456МН77" && it.getString("kind") == "white" })
    }

    @Test fun exportPassesToCsv() {
        passesTab()
        rule.onNodeWithText("CSV").performClick()
        val file = saveDocument(rule.activity).second
        toast("Список сохранён")
        // Three lines once the trailing newline is trimmed.
        assertEquals(3, file.toString().trim().lines().size)
        // Columns are plate, list label and owner, separated by semicolons.
        assertTrue(file.toString().contains("А123ВС77;Белый список;Иванов И."))
    }
}
