/*
 * Runs the retranslators section inside MainActivity: after sign-in it opens the retrans tab,
 * creates a channel through the form, then expects the new channel's card and, from its edit
 * action, the editor. This covers the shell's moves between the list, card and editor routes. The
 * rule is empty because ActivityScenario supplies the activity, and its effect context is
 * Dispatchers.Main, so work resumes on the looper the activity uses.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.MainActivity
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.openSection
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The retranslators section as the shell hosts it: its tab, the `retrans/{id}` card and `retrans_edit/{id}`. */
@RunWith(RobolectricTestRunner::class)
class RetransShellTest {
    // Effects resume on the main thread as in the app (the card's players must be made there).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)

    /**
     * has checks for an exact text match; waitText polls it for up to 30 s while the shell starts.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = rule.waitUntil(30_000) { has(text) }

    @Test fun sectionCreatesARetranslatorThenOpensItsCardAndEditor() {
        StubServer().use { stub ->
            awaitAuth<Auth.SignedOut>()
            signIn(stub)
            // The scenario closes inside the server's use block, so the server outlives the
            // activity.
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.openSection("retrans")
                waitText("Ространснадзор")
                rule.onNodeWithText("Канал").performClick()
                waitText("Новый ретранслятор")
                // Text fields are taken by position: name, receiver host, then port, as the card's
                // header line later shows the host and port together.
                val fields = rule.onAllNodes(hasSetTextAction())
                fields[0].performTextInput("Заказчик")
                fields[1].performTextInput("rx.example.ru")
                fields[2].performTextInput("20630")
                rule.onNodeWithText("Создать").performClick()
                // A new retranslator opens its card, whose edit action opens the editor.
                waitText("EGTS · rx.example.ru:20630")
                rule.onNodeWithContentDescription("Изменить канал").performClick()
                // The editor's title carries the name typed into the first field.
                waitText("Ретранслятор «Заказчик»")
            }
        }
    }
}
