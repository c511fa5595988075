/*
 * Checks that the shell offers the users section only to accounts that manage users. The manager
 * case opens it from MainActivity through openSection and waits for the viewer row. The operator
 * case adds an operator user to the stub and checks availableSections for the signed-in user
 * directly.
 */
package com.dralelio.smartvision

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.nav.availableSections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The users section as the shell joins it: shown to account managers only. */
@RunWith(RobolectricTestRunner::class)
class UsersShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()

    /**
     * Lets the app's own start end signed out before a test signs in.
     */
    @Before fun firstStartEnds() { awaitAuth<Auth.SignedOut>() }

    @After fun stop() = stub.close()

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun managerOpensTheUsersSectionFromTheShell() {
        signIn(stub)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openSection("users")
            rule.waitUntil(10_000) { has("viewer") }
        }
    }

    @Test fun operatorHasNoUsersSection() {
        // An operator in account 1: same account as the manager, but without the right to manage
        // users.
        stub.insert("users", JSONObject().put("username", "op").put("password", "secret").put("account_id", 1).put("role", "operator"))
        signIn(stub, "op")
        assertTrue(availableSections(app.boot!!.me).none { it.key == "users" })
    }
}
