/*
 * Drives the real MainActivity from end to end: it signs in against a StubServer, launches the
 * activity, opens an object's card from the objects tab, then opens that card's camera full
 * screen. The compose rule is empty because ActivityScenario owns the activity, so the rule only
 * finds and clicks nodes in what that activity shows.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.MainActivity
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The objects section as the shell hosts it: the first tab, and `object/{id}` for the card. */
@RunWith(RobolectricTestRunner::class)
class ObjectsShellTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Polls for up to 30 s until some node carries exactly this text, which gives the whole shell
     * time to start after launch.
     */
    private fun waitText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun appOpensOnObjectsARowOpensItsCardAndItsCameraFullScreen() {
        // The use block closes the server even when a wait or an assertion throws.
        StubServer().use { stub ->
            awaitAuth<Auth.SignedOut>()
            signIn(stub)
            // The activity scenario is closed inside the server's block, so the server outlives
            // the activity.
            ActivityScenario.launch(MainActivity::class.java).use {
                waitText("Склад север")
                rule.onNodeWithText("Склад север").performClick()
                waitText("Площадка · СК-1")
                // The card's camera opens full screen on the shared route cam/{id}.
                rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("На весь экран").fetchSemanticsNodes().isNotEmpty() }
                rule.onNodeWithContentDescription("На весь экран").performClick()
                // Waiting for the close label confirms that the full-screen camera screen opened.
                waitText("Закрыть")
            }
        }
    }
}
