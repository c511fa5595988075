/*
 * Tests GateWallScreen, the list of posts, against a StubServer: status filter chips together with
 * polling, live camera frames, and creating a post. The same sign-in and looper-stepping helpers
 * as the card tests are used. The wall's open callback is how createPost learns the new post's id.
 */
package com.dralelio.smartvision.ui.gate

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.app
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import kotlinx.coroutines.Dispatchers
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gate wall's jobs against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GateWallTest {
    // Effects run on the main thread as in the app (the card's players must be touched there).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val stub = StubServer()

    @Before fun start() { awaitAuth<Auth.SignedOut>(); signIn(stub) }

    /**
     * Only the stub is closed; the rule tears down the activity.
     */
    @After fun stop() = stub.close()

    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()
    // The main looper's clock moves only when told: each check lets 100 ms of the app's time pass.
    private fun until(ms: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
    private fun show(text: String, ms: Long = 10_000) = until(ms) { nodes(text).isNotEmpty() }

    @Test fun browsePostsWithFilterChipsRefreshed() {
        rule.setContent { PanoTheme { GateWallScreen({}) } }
        show("Главный въезд")
        rule.onNodeWithText("Корпус Б · Наблюдение").assertExists()
        // The off chip hides the active posts, so Главный въезд goes while the off label stays.
        rule.onNodeWithText("Выключены").performClick()
        until(10_000) { nodes("Главный въезд").isEmpty() }
        rule.onNodeWithText("выключен").assertExists()
        // The wall keeps polling: a post switched on elsewhere leaves the "off" filter.
        stub.row("gates", 2)!!.put("is_active", true)
        // 15 000 ms, since the change reaches the wall only through its next poll.
        until(15_000) { nodes("Склад").isEmpty() }
        // With Склад gone, the filter has nothing left, so the empty note shows.
        rule.onNodeWithText("Нет постов под фильтр").assertExists()
    }

    @Test fun liveFramesOfPostCameras() {
        rule.setContent { PanoTheme { GateWallScreen({}) } }
        // Waits for an image with this description, then checks that it was fetched from camera
        // 1's frame endpoint.
        until(10_000) { rule.onAllNodesWithContentDescription("Живой кадр").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(stub.log.contains("GET /api/gate/cameras/1/frame/"))
    }

    @Test fun createPost() {
        var opened = 0L
        rule.setContent { PanoTheme { GateWallScreen({ opened = it }) } }
        show("Главный въезд")
        // The КПП button opens the new-post form.
        rule.onNodeWithText("КПП").performClick()
        rule.onNodeWithText("Новый пост").assertExists()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Южный въезд")
        rule.onNodeWithText("Добавить").performClick()
        // The callback receives the created post's id; 0 means not yet.
        until(10_000) { opened != 0L }
        assertEquals("Южный въезд", stub.row("gates", opened)!!.getString("name"))
        // This only checks that some toast was shown, not its text.
        assertTrue(Toasts.items.value.isNotEmpty())
    }
}
