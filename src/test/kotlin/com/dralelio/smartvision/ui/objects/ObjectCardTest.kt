package com.dralelio.smartvision.ui.objects

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The object card against the stand-in server: history, timeline, track and video. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ObjectCardTest {
    // Effects run on the main thread as in the app (the player must be touched there).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val stub = StubServer()

    @Before fun start() { awaitAuth<Auth.SignedOut>(); signIn(stub) }

    @After fun stop() = stub.close()

    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()
    /** Waits with the main looper running, where the effects and the player live. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun show(text: String) = until { nodes(text).isNotEmpty() }

    @Test fun objectCardWithHistoryTimelineTrackAndVideo() {
        var camera: Long? = null
        rule.setContent { PanoTheme { ObjectCardScreen(1, null, {}, { camera = it }) } }
        show("Машина · А123ВС77")
        // The day's band: parked, moving, a gap in the fixes.
        show("Движение")
        rule.onNodeWithText("Нет связи").assertExists()
        until { stub.log.contains("GET /api/tracking/track/1/") }
        // The first camera plays at once; its full screen is the camera's own route.
        rule.onNodeWithContentDescription("На весь экран").performClick()
        assertEquals(1L, camera)
        rule.onNodeWithText("1 ч").performClick()
        until { nodes("Нет связи").isEmpty() }
        rule.onNodeWithContentDescription("Шкала состояний за период. Касание переносит карту в выбранный момент.").performClick()
        rule.onNodeWithText("LIVE").performClick()
        until { nodes("LIVE").isEmpty() }
    }

    @Test fun cardPlaysATrackerChannel() {
        stub.row("trackers", 1)!!.put("has_video", true)
        rule.setContent { PanoTheme { ObjectCardScreen(1, "ch:2", {}, {}) } }
        // The hint from the route starts that channel of the tracker's recorder.
        until { stub.rows("video_sessions").any { it.getLong("tracker_id") == 1L && it.getInt("ch") == 2 } }
        // Once the tracker is off line (the card's next poll, 15 s on), its channel chips still start a channel.
        stub.row("trackers", 1)!!.put("online", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        until { stub.log.count { it == "GET /api/objects/1/" } >= 2 }
        rule.onNodeWithText("Канал 1").performClick()
        until { stub.log.count { it == "POST /api/tracking/video/start/" } == 2 }
    }
}
