/*
 * Exercises the video screens against a fresh stub server per test: the wall, a camera's full
 * screen reached through AppShell, the PTZ pad and recorder channels. Effects run on
 * Dispatchers.Main, so the helper waits idle the main looper on each poll. Labels are built with
 * tr, so the expected texts follow the app's current language. Results are checked in the UI, in
 * the stub's tables (video_sessions, ptz_moves, cameras) and in the "pano" preferences.
 */
package com.dralelio.smartvision.ui.video

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.app
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.openSection
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.nav.AppShell
import com.dralelio.smartvision.ui.ptz.PtzPad
import com.dralelio.smartvision.ui.ptz.PtzSender
import com.dralelio.smartvision.ui.theme.PanoTheme
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The video jobs: the wall, the camera full screen through the shell, PTZ and recorder video, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VideoWallTest {
    // Effects run on the main thread as in the app (the player must be touched there).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val stub = StubServer()

    /**
     * Each test starts only after auth has reached SignedOut, before any test signs in.
     */
    @Before fun firstStartEnds() { awaitAuth<Auth.SignedOut>() }

    @After fun stop() = stub.close()

    /**
     * Passes when any merged node's text equals the argument. It returns a Boolean, so it works
     * both in assertions and as a wait condition.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper running, where the effects and the player live. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitShown(text: String) = until { shown(text) }
    private fun sessions() = stub.rows("video_sessions").map { it.getLong("tracker_id") to it.getInt("ch") }

    /**
     * Signs in before composing the wall, then waits for the camera "Въезд" as a sign that the
     * wall has loaded.
     */
    private fun openWall() {
        signIn(stub)
        rule.setContent { PanoTheme { VideoWallScreen(onCameraClick = {}) } }
        waitShown("Въезд")
    }

    @Test fun wallShowsActiveCamerasAndRecordersAndKeepsTheColumnSetting() {
        openWall()
        rule.onNodeWithText("Ангар").assertExists()
        rule.onNodeWithText("RTMP").assertExists()
        // The wall is scrolled to its last tile, because tiles past the first screen are not
        // composed and would not be found.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Резерв"))
        rule.onNodeWithText("Газель").assertExists()
        // Inactive cameras, another account's and trackers without video stay off the wall.
        listOf("Старый склад", "Ворота", "Погрузчик").forEach { assertFalse(it, shown(it)) }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("1×"))
        rule.onNodeWithText("1×").performClick()
        // Picking 1× stores 1 under video.grid in the "pano" preferences.
        assertEquals(1, app.getSharedPreferences("pano", 0).getInt("video.grid", 0))
        // The tile's test card is drawn from the packaged asset.
        assertNotNull(TestCardCache.bitmap(app, 16, 9))
    }

    @Test fun cameraTileOpensTheFullScreenThroughTheShellAndCloseReturns() {
        signIn(stub)
        // The cast throws unless signIn has left auth in the Ready state.
        val boot = (app.auth.value as Auth.Ready).boot
        rule.setContent { PanoTheme { AppShell(boot) } }
        rule.openSection("video")
        waitShown("Въезд")
        rule.onNodeWithText("Въезд").performClick()
        waitShown(tr("Закрыть"))
        rule.onNodeWithText("КПП-1").assertExists()
        rule.onNodeWithText(tr("Закрыть")).performClick()
        // The grid's label reappearing shows that closing returned from the camera's full screen
        // to the wall.
        waitShown(tr("СЕТКА"))
    }

    @Test fun ptzKeyMovesWhileHeldStopsOnReleaseAndShowsARefusal() {
        signIn(stub)
        rule.setContent {
            PanoTheme {
                val scope = rememberCoroutineScope()
                // remember keeps one sender across recompositions. Its camera id 1 is the same
                // camera whose cameras row is changed below.
                PtzPad(remember { PtzSender(scope, { app.api }, 1) }, onHide = {})
            }
        }
        val left = rule.onNodeWithContentDescription(tr("Повернуть влево"))
        left.performTouchInput { down(center) }
        until { stub.rows("ptz_moves").isNotEmpty() }
        // Releasing the key must log a final "stop" move.
        left.performTouchInput { up() }
        until { stub.rows("ptz_moves").last().getString("dir") == "stop" }
        // The first logged move is left at speed 0.5.
        assertEquals("left" to 0.5, stub.rows("ptz_moves").first().let { it.getString("dir") to it.getDouble("speed") })
        // The camera loses its drive: the server refuses and the pad says so.
        stub.row("cameras", 1)!!.put("ptz", false)
        left.performTouchInput { down(center); up() }
        waitShown(tr("НЕТ ОТВЕТА"))
    }

    @Test fun recorderVideoStartsOnAChannelSwitchesAndStopsOnClose() {
        openWall()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Газель"))
        // The first "Видео" button on the wall belongs to "Газель", as the sheet title confirms.
        rule.onAllNodesWithText(tr("Видео"))[0].performClick()
        waitShown(tr("Видео · {title}", "title" to "Газель"))
        until { sessions() == listOf(1L to 1) }
        rule.onNodeWithText(tr("Кан. {n}", "n" to 2)).performClick()
        until { sessions() == listOf(1L to 2) }
        // The stand-in's playlist answers, so the player is started on it.
        waitShown(tr("Канал {ch}: первый кадр через 10…20 с", "ch" to 2))
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).performSemanticsAction(SemanticsActions.Dismiss)
        // Dismissing the sheet must leave no open session.
        until { sessions().isEmpty() }
    }
}
