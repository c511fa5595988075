/*
 * Runs MainActivity under Robolectric against a StubServer and checks how the shell moves between
 * the dashboard, the account page and the alert settings. Each test's setup has a fixed order. It
 * first waits for the app's start to settle in the signed-out state, then signs in the seed user,
 * and only then launches the activity, so the shell opens already signed in. The stub is closed
 * after each test.
 */
package com.dralelio.smartvision

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard and alerts sections as the shell joins them. */
@RunWith(RobolectricTestRunner::class)
class DashboardShellTest {
    /**
     * The empty rule hosts no activity of its own, because each test launches MainActivity itself
     * through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()

    @Before fun start() {
        awaitAuth<Auth.SignedOut>()
        signIn(stub)
    }

    @After fun stop() = stub.close()

    /**
     * Polls for up to 30 s until at least one node shows exactly this text, and fails on timeout.
     */
    private fun waitText(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun dashboardAccountButtonOpensTheAccountAndBackReturns() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openSection("dashboard")
            waitText(tr("SLA по камерам").uppercase())
            // The account button is found by its content description; the account page counts as
            // open once its header appears.
            rule.onNodeWithContentDescription(tr("Аккаунт")).performClick()
            waitText(tr("Мои телефоны").uppercase())
            // Back must return to the dashboard, shown by the SLA header coming back.
            pressBack()
            waitText(tr("SLA по камерам").uppercase())
        }
    }

    @Test fun alertsTabOpensTheAlertSettings() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openSection("alerts")
            waitText(tr("Оповещения включены"))
        }
    }
}
