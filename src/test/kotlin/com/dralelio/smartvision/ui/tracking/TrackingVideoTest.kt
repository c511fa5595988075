/*
 * Opens a tracker's video sheet from the device list and follows the channel sessions the stub
 * server records. The rule runs effects on Dispatchers.Main, so every wait idles the Robolectric
 * main looper before checking. Each step is confirmed in the video_sessions table: one session on
 * open, switched to channel 2, and none after the sheet is dismissed.
 */
package com.dralelio.smartvision.ui.tracking

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.theme.PanoTheme
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tracker's video channels from the device list, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TrackingVideoTest {
    // Effects run on the main thread as in the app (the player must be touched there).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val stub = StubServer()

    @After fun stop() = stub.close()

    /**
     * Each poll first runs the queued main-looper work. Without this, effects posted to
     * Dispatchers.Main would never execute while the test thread waits.
     */
    private fun until(ok: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ok() }
    private fun show(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Sessions as (tracker_id, channel) pairs in table order. Comparing with a one-element list
     * also proves that no extra session exists.
     */
    private fun sessions() = stub.rows("video_sessions").map { it.getLong("tracker_id") to it.getInt("ch") }

    @Test fun trackerVideoChannels() {
        signIn(stub)
        rule.setContent { PanoTheme { TrackingScreen() } }
        show("1 на связи · 3 всего")
        rule.onNodeWithContentDescription("Приборы").performClick()
        show("Газель")
        rule.onAllNodesWithContentDescription("Видео прибора").onFirst().performClick()
        show("Видео · Газель")
        until { sessions() == listOf(1L to 1) }
        rule.onNodeWithText("Кан. 2").performClick()
        // Switching to channel 2 replaces the session rather than adding a second one.
        until { sessions() == listOf(1L to 2) }
        // Closing the sheet stops the channel on the server.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).performSemanticsAction(SemanticsActions.Dismiss)
        until { sessions().isEmpty() }
    }
}
