/*
 * Exercises ObjectsScreen on its own against a StubServer: live counts from polling, search, the
 * equipment drop-down, creating, editing with an address lookup, deleting and pulling cameras from
 * a trunk. Each test signs in fresh and sets the list, then changes stub rows or drives the UI,
 * and checks both what is shown and the rows or request log the server kept. Instead of
 * navigating, the screen's open callback stores the object id and source key in opened, so clicks
 * that would open a card are checked as values. Toasts are read from the shared Toasts state after
 * the main looper is drained.
 */
package com.dralelio.smartvision.ui.objects

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The objects section's jobs against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ObjectsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val stub = StubServer()
    /**
     * Holds the last pair passed to the open callback: the object id and a source key such as
     * cam:1 or ch:1, or null for the object itself.
     */
    private var opened: Pair<Long, String?>? = null

    /**
     * Sign-in starts only once awaitAuth has seen the signed-out state.
     */
    @Before fun start() { awaitAuth<Auth.SignedOut>(); signIn(stub) }

    @After fun stop() = stub.close()

    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()
    private fun show(text: String) = rule.waitUntil(10_000) { nodes(text).isNotEmpty() }
    /**
     * Unlike show, this idles the main looper on each poll, because toasts are read from the
     * Toasts state rather than from the semantics tree.
     */
    private fun toast(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Toasts.items.value.any { it.text == text }
    }
    /**
     * Matches an editable node whose own text, or a descendant's text, is the placeholder, so it
     * finds a field whether the hint sits on the node or in a child.
     */
    private fun field(placeholder: String): SemanticsNodeInteraction =
        rule.onNode(hasSetTextAction() and (hasText(placeholder) or hasAnyDescendant(hasText(placeholder))))
    /**
     * Every test starts here and waits for a known row before acting.
     */
    private fun list() {
        rule.setContent { PanoTheme { ObjectsScreen({ id, src -> opened = id to src }) } }
        show("Газель")
    }

    @Test fun browseAndSearchObjectsWithLiveState() {
        list()
        rule.onNodeWithText("1 на связи · 3 всего").assertExists()
        // The forklift's tracker comes on line; the next poll shows it.
        stub.row("trackers", 2)!!.put("online", true)
        show("2 на связи · 3 всего")
        // The leading space and capitals still find the warehouse row, so the search ignores case
        // and that space.
        rule.onNode(hasSetTextAction()).performTextInput(" СЕВ")
        rule.waitUntil(5_000) { nodes("Газель").isEmpty() }
        rule.onNodeWithText("Склад север").assertExists()
        // Replacing the query rather than appending to it leaves only the new text, which matches
        // nothing.
        rule.onNode(hasSetTextAction()).performTextReplacement("нет такого")
        show("Ничего не найдено")
    }

    @Test fun equipmentLeadsToACameraOrAChannel() {
        stub.row("trackers", 1)!!.put("has_video", true)
        list()
        // onFirst picks the first object's expand button; the drop-down then lists its camera and
        // its trunk.
        rule.onAllNodes(hasContentDescription("Показать состав")).onFirst().performClick()
        show("Въезд")
        rule.onNodeWithText("Транк Газели").assertExists()
        rule.onNodeWithText("Въезд").performClick()
        // A camera row opens the card with a cam: source, a channel chip opens it with ch:, and
        // the object row itself opens it with no source.
        assertEquals(1L to "cam:1", opened)
        rule.onNodeWithText("Канал 1").performClick()
        assertEquals(1L to "ch:1", opened)
        rule.onNodeWithText("Газель").performClick()
        assertEquals(1L to null, opened)
    }

    @Test fun createAnObjectButNotWithoutAName() {
        list()
        rule.onNodeWithText("Объект").performClick()
        show("Новый объект")
        // Saving the empty form shows the name error, and the log check below proves no create
        // request went out.
        rule.onNodeWithText("Сохранить").performClick()
        show("Укажите название объекта")
        assertTrue(stub.log.none { it.startsWith("POST /api/objects/create/") })
        field("Название").performTextInput("Бетономешалка")
        field("Госномер, инвентарный номер").performTextInput("М777ММ77")
        show("Не выбран")
        rule.onNodeWithText("Сохранить").performClick()
        toast("Объект заведён")
        // The new object is the last row the stub holds.
        val made = stub.rows("objects").last()
        assertEquals("Бетономешалка", made.getString("name"))
        assertEquals("М777ММ77", made.getString("code"))
        show("Бетономешалка")
    }

    @Test fun editAnObjectWithAPlaceFromTheAddressLookup() {
        list()
        rule.onNodeWithContentDescription("Изменить объект «Склад север»").performClick()
        show("Объект «Склад север»")
        field("Адрес: начните вводить").performTextInput("тверская")
        show("Москва, Тверская ул., 7")
        rule.onNodeWithText("Москва, Тверская ул., 7").performClick()
        // The picked suggestion fills in the latitude, shown with six decimals.
        show("55.757700")
        // Ticking this camera (id 1) adds it after the object's existing camera, so camera_ids
        // becomes [3,1].
        rule.onNodeWithText("Въезд").performScrollTo().performClick()
        rule.onNodeWithText("Сохранить").performClick()
        toast("Сохранено")
        val o = stub.row("objects", 2)!!
        assertEquals(55.7577, o.getDouble("lat"), 1e-9)
        assertEquals("[3,1]", o.getJSONArray("camera_ids").toString())
    }

    @Test fun deleteAnObject() {
        list()
        rule.onNodeWithContentDescription("Удалить объект «Погрузчик»").performClick()
        // The second Delete is the confirmation's button.
        rule.onNodeWithText("Удалить").performClick()
        toast("Объект удалён")
        rule.waitUntil(5_000) { nodes("Погрузчик").isEmpty() }
        // row returns null once the stub has dropped the object.
        assertNull(stub.row("objects", 3))
    }

    @Test fun pullCamerasFromTheTrunk() {
        list()
        rule.onAllNodes(hasContentDescription("Показать состав")).onFirst().performClick()
        // The first pull adds the trunk's one new camera, id 2, and the second pull finds none
        // left to add.
        rule.onNodeWithText("Камеры").performClick()
        toast("Добавлено камер: 1")
        show("Ангар")
        assertEquals("[1,2]", stub.row("objects", 1)!!.getJSONArray("camera_ids").toString())
        rule.onNodeWithText("Камеры").performClick()
        toast("Новых камер у транка нет")
    }
}
