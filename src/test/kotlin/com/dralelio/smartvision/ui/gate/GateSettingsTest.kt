/*
 * Exercises the settings tab of GateCardScreen for post 1: post fields, the automatic schedule,
 * camera binding, delivery diagnostics, relays, the webhook address and deleting the post.
 * settings renders the card, switches to the tab and scrolls the lazy list to an item key such as
 * st-cams, so each test starts on the section it needs. Buttons are found by text plus a click
 * action: click takes the first match and confirm the last. Results are read from the stub's rows;
 * some edits show no toast, so those tests poll the row with until.
 */
package com.dralelio.smartvision.ui.gate

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings tab of the gate card (part 2) against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GateSettingsTest {
    /**
     * Dispatchers.Main keeps the screen's effects on the main looper that until steps.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val stub = StubServer()

    @Before fun start() { awaitAuth<Auth.SignedOut>(); signIn(stub) }

    /**
     * Only the stub is closed; the rule tears down the activity.
     */
    @After fun stop() = stub.close()

    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()
    private fun until(ms: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
    private fun show(text: String) = until { nodes(text).isNotEmpty() }
    private fun toast(text: String) = until { Toasts.items.value.any { it.text == text } }
    /**
     * Requiring a click action skips labels and field contents that carry the same text.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    // The confirming button of a dialog or a sheet comes after the button that opened it.
    private fun confirm(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    /** Opens the card of post 1 on its settings tab, scrolled to the item [key]. */
    private fun settings(key: String, onBack: () -> Unit = {}) {
        // onBack is passed through, so deleteThePost can see the card leave.
        rule.setContent { PanoTheme { GateCardScreen(1, onBack, {}) } }
        show("Настройки")
        rule.onNodeWithText("Настройки").performClick()
        // Scrolling by key rather than by text reaches items the lazy list has not composed yet.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(key)
    }

    @Test fun editThePostSettings() {
        settings("st-post")
        // Clearing the name and saving must raise the name error before anything is sent.
        rule.onNode(hasSetTextAction() and hasText("Главный въезд")).performTextClearance()
        click("Сохранить")
        show("Укажите название КПП")
        // The first text field is the name again; it is refilled before the next save.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Южный въезд")
        // The assertion below expects free_exit to be false after this single tap.
        click("Свободный выезд")
        click("Сохранить")
        toast("Сохранено")
        val row = stub.row("gates", 1)!!
        assertEquals("Южный въезд", row.getString("name"))
        assertFalse(row.getBoolean("free_exit"))
    }

    @Test fun editTheAutomaticSchedule() {
        settings("st-sched")
        click("Окно")
        click("Сохранить расписание")
        toast("Расписание сохранено")
        // The saved schedule must hold two entries after the window was added.
        assertEquals(2, stub.row("gates", 1)!!.getJSONArray("schedule").length())
    }

    @Test fun attachACameraSetItAndDetachIt() {
        // A second relay for post 1, so the camera can be moved off the default relay; its id is
        // expected to be 2.
        stub.insert("gate_relays", JSONObject().put("gate_id", 1).put("name", "Резерв").put("kind", "dryrun"))
        settings("st-cams")
        click("Камера")
        show("Привязать камеру")
        click("Привязать")
        toast("Камера привязана")
        assertTrue(stub.rows("gate_cams").any { it.getLong("camera_id") == 2L && it.getLong("gate_id") == 1L })
        // The checks below poll this same object, so they rely on the stub updating its rows in
        // place.
        val cam = stub.row("gate_cams", 1)!!
        click("Выезд")
        // These edits show no toast, so each change is awaited on the row.
        until { cam.getString("direction") == "out" }
        click("Реле поста по умолчанию")
        confirm("Резерв")
        // optLong gives 0 rather than throwing while relay_id is unset.
        until { cam.optLong("relay_id") == 2L }
        click("Распознавать с этой камеры")
        until { !cam.getBoolean("is_active") }
        // The unbind button has only a content description; confirm then takes the dialog's
        // button.
        rule.onAllNodesWithContentDescription("Отвязать камеру").onFirst().performClick()
        confirm("Отвязать")
        until { stub.row("gate_cams", 1) == null }
    }

    @Test fun cameraDeliveryDiagnostics() {
        settings("st-cams")
        // The line is built from the stub's delivery counts; 114 of 120 is exactly 95%.
        show("дошло 95% (114 из 120) · ответ 240 мс · номеров 41 · отсеяно рамок 3")
    }

    @Test fun relaysListAddEditTestDelete() {
        settings("st-relays")
        // Waits for the relay list to load before adding.
        show("Сухой прогон")
        click("Реле")
        show("Новое реле")
        // Saving the new-relay form as it opened must still create a relay, bringing the count to
        // 2.
        confirm("Сохранить")
        toast("Реле добавлено")
        assertEquals(2, stub.rows("gate_relays").size)
        rule.onAllNodes(hasContentDescription("Изменить реле")).onFirst().performClick()
        show("Реле «Шлагбаум»")
        // The name field is found by its current text and replaced.
        rule.onNode(hasSetTextAction() and hasText("Шлагбаум")).performTextReplacement("Шлагбаум 1")
        confirm("Сохранить")
        until { stub.row("gate_relays", 1)!!.getString("name") == "Шлагбаум 1" }
        // click opens the check and confirm runs it; a reply stamps last_ok_at on the row.
        click("Проверить")
        confirm("Проверить")
        toast("Реле ответило")
        assertTrue(stub.row("gate_relays", 1)!!.getString("last_ok_at").isNotEmpty())
        // click takes the first delete button; confirm takes the dialog's.
        click("Удалить")
        confirm("Удалить")
        until { stub.row("gate_relays", 1) == null }
    }

    @Test fun webhookForAnExternalPlateCamera() {
        settings("st-hook")
        // The address shown is the stub's URL plus a path that ends in the post's hook secret.
        show("${stub.url}/api/gate/hook/k3y1/")
        click("Скопировать")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying puts the same address on the clipboard as its first item.
        assertEquals("${stub.url}/api/gate/hook/k3y1/", clip.primaryClip!!.getItemAt(0).text)
        click("Новый секрет")
        confirm("Сменить")
        toast("Секрет сменён")
        val secret = stub.row("gates", 1)!!.getString("hook_secret")
        // The secret must change, and the address on screen must follow it.
        assertNotEquals("k3y1", secret)
        show("${stub.url}/api/gate/hook/$secret/")
    }

    @Test fun deleteThePost() {
        var back = false
        // The back callback sets the flag the test waits for after the delete.
        settings("st-del") { back = true }
        click("Удалить пост")
        confirm("Удалить")
        until { back }
        assertNull(stub.row("gates", 1))
    }
}
