/*
 * Runs the real MainActivity against a StubServer to check the buildings section as hosted by the
 * app shell. The flow opens the section, taps a building, then a camera mark, then its full-screen
 * button. That last step must replace the building card with the camera view. Both the stub and
 * the activity scenario sit in use blocks, so they close even when a wait times out.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.MainActivity
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.openSection
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The buildings section as the shell hosts it: its tab, the `building/{id}` card and a mark's camera. */
@RunWith(RobolectricTestRunner::class)
class BuildingsShellTest {
    /**
     * An empty rule, since the activity is launched by ActivityScenario and not by the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun sectionOpensTheBuildingCardAndAMarksCamera() {
        StubServer().use { stub ->
            awaitAuth<Auth.SignedOut>()
            signIn(stub)
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.openSection("buildings")
                rule.waitUntil(10_000) { has("Главный корпус") }
                rule.onNodeWithText("Главный корпус").performClick()
                rule.waitUntil(10_000) { has("Проходная с юга") }
                // A camera mark's "full screen" opens the shared cam/{id} route.
                rule.waitUntil(10_000) { has("Въезд") }
                rule.onNodeWithText("Въезд").performClick()
                rule.waitUntil(10_000) { has(tr("Во весь экран")) }
                rule.onNodeWithText(tr("Во весь экран")).performClick()
                // "Закрыть" being shown while the card's room text is gone shows that navigation
                // left the card.
                rule.waitUntil(10_000) { has(tr("Закрыть")) && !has("Проходная с юга") }
            }
        }
    }
}
