package com.dralelio.smartvision.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.await
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.settle
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.dashboard.DashboardScreen
import com.dralelio.smartvision.ui.dashboard.DashboardViewModel
import com.dralelio.smartvision.ui.theme.PanoTheme
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The analytics jobs on DashboardScreen, its real view model and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule val rule = createComposeRule()
    private val stub = StubServer()

    @After fun stop() = stub.close()

    private fun open(user: String = "operator") {
        awaitAuth<Auth.SignedOut>()
        signIn(stub, user)
        rule.setContent { PanoTheme { DashboardScreen(onAccount = {}) } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText(tr("SLA по камерам").uppercase()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun overviewShowsKpisChartsAndRecentDowntime() {
        open()
        // Three cameras of the account, one down; SLA (100 + 100 + 33.33) / 3, two of three met.
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("${num(77.78, 2)} %").assertExists()
        rule.onNodeWithText("2/3").assertExists()
        rule.onNodeWithText(tr("Онлайн {online}", "online" to 2)).assertExists()
        // The hour holds probes but no downtime; the down camera's two failures are older.
        rule.onNodeWithText(tr("Простоев нет")).assertExists()
        // The charts come in their own request.
        rule.waitUntil(10_000) { count(tr("Нет данных")) == 0 }
        assertTrue(count("Парковка") == 3)
    }

    @Test fun changingThePeriodReloadsTheCharts() {
        open()
        // The chips scroll sideways inside the page; bringing the next card into view shows them.
        rule.onNodeWithText(tr("Простои").uppercase()).performScrollTo()
        rule.onNode(hasText(tr("24 ч")) and hasClickAction()).performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription(tr("Простои: максимум {v}", "v" to 2)).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(count(tr("Простоев нет")) == 0)
    }

    @Test fun checkNowProbesTheCamerasAndShowsTheResult() {
        open()
        stub.row("cameras", 2)!!.put("status", "down")
        rule.onNodeWithContentDescription(tr("Проверить камеры сейчас")).performClick()
        // The probe records Ангар's failure: it joins the recent downtime under its SLA bar.
        rule.waitUntil(10_000) { count("Ангар") == 2 }
        assertTrue(stub.log.containsAll(listOf("POST /api/v1/test/probes/", "POST /api/v1/test/sla/")))
    }

    @Test fun leavingWhileACheckRunsShowsNoError() {
        awaitAuth<Auth.SignedOut>()
        signIn(stub)
        val screen = ViewModelStore()
        val vm = ViewModelProvider(screen, ViewModelProvider.NewInstanceFactory())[DashboardViewModel::class.java]
        vm.checkNow()
        // The answer comes back on the main looper, which runs only when the test lets it: the
        // user leaves, which clears the screen's model, while the check is out.
        await { while (!stub.log.contains("POST /api/v1/test/probes/")) delay(20) }
        screen.clear()
        settle()
        assertTrue(Toasts.items.value.isEmpty())
    }

    @Test fun checkNowIsOnlyForEditors() {
        open("viewer")
        assertTrue(rule.onAllNodesWithContentDescription(tr("Проверить камеры сейчас")).fetchSemanticsNodes().isEmpty())
    }
}
