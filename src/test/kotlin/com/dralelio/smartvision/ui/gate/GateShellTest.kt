package com.dralelio.smartvision.ui.gate

import androidx.compose.ui.test.ExperimentalTestApi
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
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The gate section as the shell hosts it: its tab, the `gate/{id}` card and a camera's `cam/{id}`. */
@RunWith(RobolectricTestRunner::class)
class GateShellTest {
    // Effects resume on the main thread as in the app (the card's players must be made there).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)

    private fun waitText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sectionOpensThePostCardAndItsCamera() {
        StubServer().use { stub ->
            awaitAuth<Auth.SignedOut>()
            signIn(stub)
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.openSection("gate")
                waitText("Главный въезд")
                rule.onNodeWithText("Главный въезд").performClick()
                waitText("А123ВС77")
                rule.onNodeWithText("Въезд · Въезд").performClick()
                waitText(tr("Закрыть"))
            }
        }
    }
}
