/*
 * Renders UsersScreen alone in a compose rule after signing in as operator, so its view model
 * works against a fresh StubServer. Tests act through the screen's texts and fields, then check
 * the stub's users rows or a new sign-in by the created user. The reselect test emits on
 * TabEvents.reselect by hand to show that only the users key scrolls the list to the top.
 */
package com.dralelio.smartvision

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dralelio.smartvision.data.api.AuthApi
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.theme.PanoTheme
import com.dralelio.smartvision.ui.users.UsersScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The users jobs of the section, on UsersScreen with its real view model against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UsersTest {
    /**
     * Sets content directly; no activity is launched.
     */
    @get:Rule val rule = createComposeRule()
    private val stub = StubServer()

    /**
     * Each test starts with a Ready session, so the screen loads against the stub.
     */
    @Before fun signIn() {
        awaitAuth<Auth.SignedOut>()
        await { app.signIn(stub.url, "operator", "secret") }
        awaitAuth<Auth.Ready>()
    }

    @After fun stop() = stub.close()

    /**
     * Reads the stored row; single fails unless exactly one user has that name.
     */
    private fun user(name: String) = stub.rows("users").single { it.getString("username") == name }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun show() {
        rule.setContent { PanoTheme { UsersScreen() } }
        waitFor("viewer")
    }

    /**
     * Fields by position among editable nodes: in the add sheet 0 is the login and 1 the password,
     * and in a user's sheet 0 is the new password.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * The operator's account holds two users, both allowed to sign in, and the viewer has never
     * signed in. The debtor user belongs to another account.
     */
    @Test fun listsTheAccountsUsers() {
        show()
        rule.onNodeWithText("2 пользователя · входят 2").assertExists()
        rule.onNodeWithText("вы").assertExists()
        rule.onNodeWithText("Наблюдатель · ещё не входил").assertExists()
        // Another account's user is not listed.
        rule.onNodeWithText("debtor").assertDoesNotExist()
    }

    @Test fun addsAUserWhoCanThenSignIn() {
        show()
        rule.onNodeWithText("Пользователь").performClick()
        field(0).performTextInput("ivanov")
        field(1).performTextInput("password1")
        rule.onNodeWithText("Оператор").performClick()
        rule.onNodeWithText("Добавить").performClick()
        // The sheet closes once the user is created and the list is read again.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Новый пользователь")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("ivanov").assertExists()
        assertEquals("operator", user("ivanov").getString("role"))
        // An operator edits the equipment but does not manage users.
        val me = await { AuthApi.login(stub.url, "ivanov", "password1", "i", "d") }.me
        assertTrue(me.canEdit && !me.canManageUsers)
    }

    /**
     * An empty form is refused before any request. A taken login comes back as the server's
     * message, and the stub still holds its three users.
     */
    @Test fun emptyFieldOrTakenLoginShowsTheError() {
        show()
        rule.onNodeWithText("Пользователь").performClick()
        rule.onNodeWithText("Добавить").performClick()
        rule.onNodeWithText("Укажите логин").assertExists()
        field(0).performTextInput("viewer")
        field(1).performTextInput("password1")
        rule.onNodeWithText("Добавить").performClick()
        waitFor("This login is already taken")
        assertEquals(3, stub.rows("users").size)
    }

    /**
     * Turning sign-in off asks for confirmation; turning it back on does not, so the second tap is
     * followed only by a poll of the row.
     */
    @Test fun blocksWithConfirmationAndAllowsALogin() {
        show()
        rule.onNodeWithText("viewer").performClick()
        rule.onNodeWithText("Может входить").performClick()
        rule.onNodeWithText("Отключить").performClick()
        waitFor("отключён")
        assertEquals(false, user("viewer").getBoolean("is_active"))
        rule.onNodeWithText("Может входить").performClick()
        rule.waitUntil(10_000) { user("viewer").getBoolean("is_active") }
    }

    @Test fun changesARole() {
        show()
        rule.onNodeWithText("viewer").performClick()
        rule.onNodeWithText("Оператор").performClick()
        waitFor("Оператор · ещё не входил")
        assertEquals("operator", user("viewer").getString("role"))
    }

    @Test fun resetsAPasswordOrShowsTheServersError() {
        show()
        rule.onNodeWithText("viewer").performClick()
        // Five characters, under the server's eight-character minimum.
        field(0).performTextInput("short")
        rule.onNodeWithText("Сменить пароль").performClick()
        waitFor("The password must be at least 8 characters")
        // Replacement rather than input, because the rejected text is still in the field.
        field(0).performTextReplacement("password2")
        rule.onNodeWithText("Сменить пароль").performClick()
        rule.waitUntil(10_000) { user("viewer").getString("password") == "password2" }
    }

    @Test fun reselectingOnlyTheUsersTabScrollsToTheTop() {
        // Thirty more viewers, u0 to u29, make the list far longer than one screen.
        repeat(30) { stub.insert("users", JSONObject().put("username", "u$it").put("account_id", 1).put("role", "viewer")) }
        show()
        // Scrolling to index 30 takes the top rows, operator among them, out of the tree.
        rule.onNode(hasScrollAction()).performScrollToIndex(30)
        // A reselect for another section must leave the list where it is; waitForIdle lets any
        // reaction run before the check.
        TabEvents.reselect.tryEmit("objects")
        rule.waitForIdle()
        rule.onNodeWithText("operator").assertDoesNotExist()
        TabEvents.reselect.tryEmit("users")
        waitFor("operator")
    }
}
