/*
 * Checks the cameras section against a StubServer: the list with live status, the add form's
 * checks, editing through the full AppShell, and delete with a confirmation. The rule runs effects
 * on Dispatchers.Main, Robolectric's paused main looper, so until() idles that looper on each
 * check. @Before only waits for the signed-out first start. Each test then signs in itself and
 * renders CamerasScreen, CameraEditScreen or AppShell. Outcomes are read from the stub's rows and
 * request log.
 */
package com.dralelio.smartvision.ui.cameras

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.app
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.openSection
import com.dralelio.smartvision.settle
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.nav.AppShell
import com.dralelio.smartvision.ui.theme.PanoTheme
import kotlinx.coroutines.Dispatchers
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

/** The camera jobs: the list with live status, add, edit through the shell and delete, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CamerasScreenTest {
    // Effects run on the main thread as in the app (the editor's back pops the shell's navigation there).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * A fresh stub per test instance; stop() closes it.
     */
    private val stub = StubServer()

    @Before fun firstStartEnds() { awaitAuth<Auth.SignedOut>() }

    @After fun stop() = stub.close()

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper running, where the view model's work resumes. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitShown(text: String) = until { shown(text) }
    /**
     * Text fields by index in semantics order. The tests use 0 for the name, 2 for the RTSP URL
     * and 4 for the SLA.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * Scrolls before clicking, so a button below the visible part of the form can still be
     * reached.
     */
    private fun save() = rule.onNodeWithText("Сохранить").performScrollTo().performClick()
    private fun add() = rule.onNodeWithText("Добавить").performScrollTo().performClick()

    private fun openList() {
        signIn(stub)
        rule.setContent { PanoTheme { CamerasScreen(onEdit = {}) } }
        waitShown("Въезд")
    }

    @Test fun listShowsTheAccountsCamerasWithLiveStatus() {
        openList()
        waitShown(tr("нет сигнала"))
        // Of the listed cameras, two read "в сети", one reads "нет сигнала" and "Старый склад"
        // reads "выключена". "Ворота" is not listed.
        assertEquals(2, rule.onAllNodes(hasText(tr("в сети"))).fetchSemanticsNodes().size)
        rule.onNodeWithText("Старый склад").assertExists()
        rule.onNodeWithText(tr("выключена")).assertExists()
        assertFalse(shown("Ворота"))
    }

    @Test fun addCameraRefusesAnEmptyAddressOrABadSlaThenSaves() {
        signIn(stub)
        var back = false
        rule.setContent { PanoTheme { CameraEditScreen(-1, onBack = { back = true }) } }
        field(0).performTextReplacement("Проходная")
        add()
        // An empty URL is refused at once, with no wait, before any request.
        rule.onNodeWithText("RTSP URL — обязательное поле").assertExists()
        field(2).performTextReplacement("rtsp://cam.example/1")
        field(4).performTextReplacement("150")
        add()
        // 150 gets past the form, and the refusal text comes back from the server. onBack is not
        // called.
        waitShown("SLA must be above 0 and at most 100")
        assertFalse(back)
        // "99,9" with a comma is accepted and stored as 99.9 under account 1, after which onBack
        // runs.
        field(4).performTextReplacement("99,9")
        add()
        until { back }
        val cam = stub.rows("cameras").single { it.getString("name") == "Проходная" }
        assertEquals("rtsp://cam.example/1" to 1L, cam.getString("rtsp_url") to cam.getLong("account_id"))
        assertEquals(99.9, cam.getDouble("sla_threshold"), 1e-9)
    }

    @Test fun editCameraThroughTheShellSavesItsFields() {
        signIn(stub)
        // The cast needs Auth.Ready, so signIn(stub) must have finished first.
        val boot = (app.auth.value as Auth.Ready).boot
        rule.setContent { PanoTheme { AppShell(boot) } }
        rule.openSection("cameras")
        waitShown("Ангар")
        rule.onNodeWithText("Ангар").performClick()
        waitShown("Редактировать камеру")
        // Waits until the stored URL of camera 2 fills its field, so the edits below land on
        // loaded values.
        until { shown("rtsp://10.0.0.12/stream1") }
        field(0).performTextReplacement("Склад Б")
        // The form's single toggle flips is_active, which the stub then stores as false.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        save()
        until { !shown("Редактировать камеру") }
        waitShown("Склад Б")
        val cam = stub.row("cameras", 2)!!
        assertEquals("Склад Б" to false, cam.getString("name") to cam.getBoolean("is_active"))
    }

    @Test fun editDoesNotSaveBlankFieldsOverACameraThatFailedToLoad() {
        signIn(stub)
        // A row the list can't answer for makes the camera list request fail.
        stub.table("cameras").put(org.json.JSONObject().put("account_id", 1))
        rule.setContent { PanoTheme { CameraEditScreen(2, onBack = {}) } }
        until { rule.onAllNodes(hasText("JSONException", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        field(0).performTextReplacement("Ангар 2")
        field(2).performTextReplacement("rtsp://10.0.0.12/stream1")
        save()
        // Time for a request the save would send.
        settle()
        assertTrue(stub.log.none { it == "POST /api/cameras/2/update/" })
        assertEquals("Корпус Б", stub.row("cameras", 2)!!.getString("location"))
    }

    @Test fun deleteCameraAfterConfirmation() {
        openList()
        // Rows in order: Въезд, Ангар, Парковка, Старый склад.
        rule.onAllNodesWithContentDescription(tr("Удалить"))[1].performClick()
        rule.onNodeWithText(tr("Удалить")).performClick()
        until { !shown("Ангар") }
        // The confirmed delete removes camera row 2 from the stub.
        assertTrue(stub.row("cameras", 2) == null)
    }

}
