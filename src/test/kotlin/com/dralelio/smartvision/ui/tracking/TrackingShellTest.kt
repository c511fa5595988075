/*
 * Checks that the tracking section, opened inside MainActivity through the shell, loads its device
 * summary from the stub server. The test waits for the signed-out state, signs in against the
 * stub, then launches the activity. It then opens the section by its key and waits up to 30
 * seconds for the online/total line.
 */
package com.dralelio.smartvision.ui.tracking

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.MainActivity
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.openSection
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tracking section as the shell hosts it. */
@RunWith(RobolectricTestRunner::class)
class TrackingShellTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Fetches instead of asserting, so it can serve as a waitUntil condition that keeps polling.
     * It passes once any node's text equals the argument exactly.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun sectionShowsTheLiveDevices() {
        StubServer().use { stub ->
            awaitAuth<Auth.SignedOut>()
            signIn(stub)
            // The scenario is nested inside the stub's use block, so the activity is closed before
            // the server stops answering.
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.openSection("tracking")
                rule.waitUntil(30_000) { has("1 на связи · 3 всего") }
            }
        }
    }
}
