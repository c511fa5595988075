/*
 * Launches MainActivity after signing in against a StubServer and walks the geofences section: the
 * zone list, a zone's card and its editor, waiting up to 30 s for each screen's text.
 */
package com.dralelio.smartvision.ui.geofences

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.MainActivity
import com.dralelio.smartvision.app
import com.dralelio.smartvision.await
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.openSection
import com.dralelio.smartvision.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The geofences section as the shell hosts it: its tab, the `zone/{id}` card and `zone_edit/{id}`. */
@RunWith(RobolectricTestRunner::class)
class GeofencesShellTest {
    /**
     * No dispatcher is given, unlike the gate tests, so this rule uses its default effect context.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sectionOpensTheZoneCardAndItsEditor() {
        StubServer().use { stub ->
            awaitAuth<Auth.SignedOut>()
            // Signs in directly through app with the stub's URL, then waits for Ready before
            // launching.
            await { app.signIn(stub.url, "operator", "secret") }
            awaitAuth<Auth.Ready>()
            // The inner use closes the scenario, and the outer use then closes the stub.
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.openSection("geofences")
                waitText("Склад")
                rule.onNodeWithText("Склад").performClick()
                waitText("Ворота с севера")
                // The edit button lies below the visible part of the card, hence the scroll.
                rule.onNodeWithText("Изменить").performScrollTo().performClick()
                waitText("Зона «Склад»")
            }
        }
    }
}
