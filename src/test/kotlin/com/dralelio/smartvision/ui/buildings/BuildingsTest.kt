/*
 * Tests the buildings section against a StubServer: the list with its map, the create and edit
 * sheets, the building card, rooms, floor plans and camera marks. Every test signs in in @Before
 * and renders BuildingsScreen or BuildingCardScreen inside PanoTheme. The rule runs effects on
 * Dispatchers.Main, which is Robolectric's paused main looper, so the waiting helpers idle or
 * advance that looper by hand. Results are read from the stub's rows and from Toasts. The map, the
 * image picker and LocationManager are driven through Robolectric shadows.
 */
package com.dralelio.smartvision.ui.buildings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import com.dralelio.smartvision.app
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode

/** The buildings section's jobs against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BuildingsTest {
    // Effects run on the main thread as in the app (the camera sheet's player must be touched there).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * A fresh stub per test instance; stop() closes it.
     */
    private val stub = StubServer()

    /**
     * Waits for the signed-out first start before signing in, so the sign-in does not overlap the
     * app's own start.
     */
    @Before fun signIn() {
        awaitAuth<Auth.SignedOut>()
        signIn(stub)
        // Toasts outlive a test; each test looks only at its own.
        Toasts.items.value.forEach { Toasts.dismiss(it.id) }
    }

    @After fun stop() = stub.close()

    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()
    // Effects run on the main looper: each look lets its clock run on a little (the address lookup waits 350 ms).
    private fun show(text: String) = rule.waitUntil(10_000) {
        // Each check advances the looper's clock by 50 ms, so a 350 ms debounce needs at least
        // seven checks before its result can appear.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        nodes(text).isNotEmpty()
    }
    // The view models' work resumes on the main looper, which the test thread runs by hand.
    private fun toast(text: String) = rule.waitUntil(10_000) {
        // idle() runs only the tasks already due and does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle()
        Toasts.items.value.any { it.text == text }
    }
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * Text fields in semantics order. The building sheets use index 0 for the name and index 1 for
     * the address.
     */
    private fun fields() = rule.onAllNodes(hasSetTextAction())
    private fun building(id: Long) = stub.row("buildings", id)
    private fun room(id: Long) = stub.row("rooms", id)
    /**
     * Marks of a room in stored order. The tests expect a newly added mark to come last.
     */
    private fun marks(id: Long) = room(id)!!.getJSONArray("marks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Renders the card of building id (1 by default) with the given callbacks. This works only
     * once per test, since setContent cannot be repeated.
     */
    private fun card(id: Long = 1, onBack: () -> Unit = {}, onFullscreen: (Long) -> Unit = {}) =
        rule.setContent { PanoTheme { BuildingCardScreen(id, onBack, onFullscreen) } }

    /**
     * Searches depth-first for the first MapView under root and throws if there is none. A dialog
     * has its own window, so the map picker test passes that dialog's decorView instead.
     */
    private fun mapView(root: View = rule.activity.window.decorView): MapView {
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        return find(root)!!
    }

    /** Answers the image picker the card opened with [bytes] as the chosen file. */
    private fun pick(bytes: ByteArray) {
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val uri = Uri.parse("content://files/plan-${bytes.size}")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun listBuildingsWithAMap() {
        var opened: Long? = null
        rule.setContent { PanoTheme { BuildingsScreen({ opened = it }) } }
        show("Главный корпус")
        // The count line covers the account's two buildings. The one without an address reads
        // "адрес не указан", and the one without a map point is marked "скрыто".
        rule.onNodeWithText("2 здания").assertExists()
        rule.onNodeWithText("Москва, ул. Лесная, 1 · помещений 2").assertExists()
        rule.onNodeWithText("адрес не указан").assertExists()
        rule.onNodeWithText("скрыто").assertExists()
        // Another account's building stays out.
        assertTrue(nodes("Ангар").isEmpty())
        rule.waitForIdle()
        // Pins are read as the titles of the map's Marker overlays after the composition settles.
        // Only the two buildings of the account appear.
        val pins = mapView().overlays.mapNotNull { (it as? Marker)?.title }
        assertEquals(setOf("Главный корпус", "Старая котельная"), pins.toSet())
        rule.onNodeWithText("Старая котельная").performClick()
        // Tapping a list row passes that building's id to the open callback.
        assertEquals(2L, opened)
    }

    @Test fun createBuildingWithAnAddressSuggestion() {
        var opened: Long? = null
        rule.setContent { PanoTheme { BuildingsScreen({ opened = it }) } }
        show("Главный корпус")
        rule.onNodeWithText("Здание").performClick()
        show("Новое здание")
        // The point's label, its buttons and its state stand one under another.
        fun box(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
        assertTrue(box("ТОЧКА").bottom <= box("Моё местоположение").top)
        assertTrue(box("Моё местоположение").bottom <= box("Точка не задана").top)
        // Without a name the sheet sends nothing.
        rule.onNodeWithText("СОХРАНИТЬ").assertIsNotEnabled()
        fields().onFirst().performTextInput("Склад ГСМ")
        // A partial address in field 1 makes the sheet offer suggestions after its lookup delay.
        // The one picked supplies the full address and the point.
        fields()[1].performTextInput("Склад на")
        show("· Склад на Лесной")
        rule.onNodeWithText("· Склад на Лесной").performClick()
        rule.onNodeWithText("СОХРАНИТЬ").performClick()
        toast("Здание добавлено")
        // The new building gets id 4 in the stub, and the screen opens it at once. Its lat of
        // 55.78 and source "address" come from the suggestion, and precision is an empty string.
        val b = building(4)!!
        assertEquals("Склад ГСМ" to "Склад на Лесной", b.getString("name") to b.getString("address"))
        assertEquals(55.78, b.getDouble("lat"), 1e-9)
        assertEquals("address" to "", b.getString("source") to b.getString("precision"))
        assertEquals(4L, opened)
    }

    @Test fun aPointPickedOnTheMapBringsItsAddress() {
        rule.setContent { PanoTheme { BuildingsScreen({}) } }
        show("Главный корпус")
        rule.onNodeWithText("Здание").performClick()
        fields().onFirst().performTextInput("Северный склад")
        rule.onNodeWithText("Указать на карте").performScrollTo().performClick()
        show("Коснитесь карты, чтобы поставить точку")
        // A tap on the seed's «Северный парк».
        val map = mapView(ShadowDialog.getLatestDialog().window!!.decorView)
        val at = map.projection.toPixels(GeoPoint(55.75, 37.61), null)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same pixel 40 ms apart make a single tap at the projected point
        // 55.75, 37.61.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x.toFloat(), at.y.toFloat(), 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at.x.toFloat(), at.y.toFloat(), 0))
        // Advances the main looper by 600 ms after the tap, before "Готово" confirms the point.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        rule.onNodeWithText("Готово").performClick()
        until { fields()[1].fetchSemanticsNode().config[SemanticsProperties.EditableText].text == "База «Северный парк»" }
        rule.onNodeWithText("СОХРАНИТЬ").performClick()
        toast("Здание добавлено")
        val b = building(4)!!
        assertEquals("База «Северный парк»" to "map", b.getString("address") to b.getString("source"))
        // The stored point is compared with a 0.1 tolerance, since the tap lands on a whole pixel
        // and not the exact coordinate.
        assertEquals(55.75, b.getDouble("lat"), 0.1)
    }

    @Test fun editBuildingToThePhonesPosition() {
        // Grants both location permissions, turns the GPS provider on and hands it one fix with 10
        // m accuracy stamped with the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.7577; longitude = 37.613; accuracy = 10f; time = System.currentTimeMillis()
        })
        card(2)
        show("Старая котельная")
        rule.onNodeWithContentDescription("Изменить здание").performClick()
        show("Здание «Старая котельная»")
        fields().onFirst().performTextReplacement("Котельная")
        rule.onNodeWithText("Моё местоположение").performScrollTo().performClick()
        // The address was empty, so the one found at the phone's point fills it.
        until { fields()[1].fetchSemanticsNode().config[SemanticsProperties.EditableText].text == "Москва, Тверская ул., 7" }
        rule.onNodeWithText("СОХРАНИТЬ").performClick()
        toast("Сохранено")
        val b = building(2)!!
        assertEquals("Котельная" to "gps", b.getString("name") to b.getString("source"))
        // The fix's coordinates are stored exactly, with source "gps".
        assertEquals(55.7577 to 37.613, b.getDouble("lat") to b.getDouble("lon"))
        show("Котельная")
    }

    /**
     * No fix is ever simulated here. The sheet registers one GPS request, and after 61 s of looper
     * time no request is left.
     */
    @Test fun aPositionThatNeverComesIsGivenUpAfterAMinute() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        card(2)
        show("Старая котельная")
        rule.onNodeWithContentDescription("Изменить здание").performClick()
        rule.onNodeWithText("Моё местоположение").performScrollTo().performClick()
        toast("Определяем местоположение")
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test fun deleteBuilding() {
        var back = false
        card(onBack = { back = true })
        show("Проходная с юга")
        rule.onNodeWithContentDescription("Изменить здание").performClick()
        // The button counts the cameras marked on the building's plans.
        rule.onNodeWithText("УДАЛИТЬ ЗДАНИЕ  ·  1").performScrollTo().performClick()
        show("Удалить «Главный корпус» со всеми помещениями, планами этажей и метками? Камеры останутся в системе.")
        rule.onNodeWithText("Удалить").performClick()
        toast("Здание удалено")
        // Deleting building 1 also removes its room 1 from the stub and calls onBack.
        assertNull(building(1))
        assertNull(room(1))
        assertTrue(back)
    }

    @Test fun buildingCard() {
        card()
        show("Проходная с юга")
        // The address stands under the title and in the info card.
        assertEquals(2, nodes("Москва, ул. Лесная, 1").size)
        // The card shows the stored point formatted to five decimals.
        rule.onNodeWithText("55.75120, 37.61840").assertExists()
        rule.onNodeWithText("до дома").assertExists()
        // The first room with a plan is selected, its plan drawn with the marks on it.
        rule.onNodeWithText("Цех").assertExists()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("План этажа")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Въезд").assertExists()
        rule.onNodeWithText("Щит").assertExists()
    }

    @Test fun addRenameAndDeleteRoom() {
        card()
        show("Цех")
        rule.onNodeWithContentDescription("Добавить помещение").performClick()
        show("Новое помещение")
        // For a new room the first field gets the name and the last field gets "0". The room is
        // stored as id 3.
        fields().onFirst().performTextInput("Котельная")
        fields().onLast().performTextInput("0")
        rule.onNodeWithText("Добавить").performClick()
        toast("Помещение добавлено")
        assertEquals("Котельная", room(3)!!.getString("name"))
        show("Котельная")
        rule.onNodeWithContentDescription("Переименовать помещение").performClick()
        fields().onFirst().performTextReplacement("Бойлерная")
        rule.onNodeWithText("Сохранить").performClick()
        toast("Сохранено")
        assertEquals("Бойлерная", room(3)!!.getString("name"))
        show("Бойлерная")
        rule.onNodeWithContentDescription("Удалить помещение").performClick()
        rule.onNodeWithText("Удалить").performClick()
        toast("Помещение удалено")
        assertNull(room(3))
    }

    @Test fun uploadAndRemoveFloorPlan() {
        card()
        show("Цех")
        // Tapping "Цех" and then "Склад" switches the card to room 2, which has no plan yet.
        rule.onNodeWithText("Цех").performClick()
        rule.onNodeWithText("Склад").performClick()
        rule.onNodeWithText("Добавить план").performScrollTo().performClick()
        // A real 64×48 PNG made with ImageIO; the stored plan's w and h must match its pixel size.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        pick(png.toByteArray())
        toast("План загружен")
        val plan = room(2)!!.getJSONObject("plan")
        assertEquals(64, plan.getInt("w"))
        assertEquals(48, plan.getInt("h"))
        rule.onNodeWithText("Снять план").performScrollTo().performClick()
        rule.onNodeWithText("Снять").performClick()
        toast("План снят")
        // Removing the plan deletes the "plan" key from the room row, and the add button returns.
        assertFalse(room(2)!!.has("plan"))
        show("Добавить план")
    }

    // Robolectric's stand-in decoder gives any bytes a size; the real one tells a picture.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aFileThatIsNoImageIsNotSent() {
        card()
        show("Цех")
        rule.onNodeWithText("Цех").performClick()
        rule.onNodeWithText("Склад").performClick()
        rule.onNodeWithText("Добавить план").performScrollTo().performClick()
        // Plain text bytes go through the same picker, and only the error toast follows. No upload
        // request to room 2's plan path is logged.
        pick("not a picture".toByteArray())
        toast("Это не картинка: нужен PNG, JPEG или WebP")
        assertTrue(stub.log.none { it.startsWith("POST /api/rooms/2/plan/") })
    }

    @Test fun placeEditAndDeleteCameraMarks() {
        card()
        show("Щит")
        rule.onNodeWithText("Добавить метку").performScrollTo().performClick()
        // The first camera not yet on this plan is offered.
        show("Новая метка")
        // Adding stores a third mark on room 1 for camera 2, appended after the two marks already
        // there.
        rule.onNodeWithText("Добавить").performClick()
        toast("Метка встала в центр плана: перетащите её на место")
        until { marks(1).size == 3 }
        assertEquals(2L, marks(1)[2].getLong("camera_id"))
        // Placing is on: the new mark is dragged off the centre and its place is saved.
        val mark = rule.onAllNodesWithText("Ангар").onLast()
        mark.performTouchInput { down(center) }
        // Five moves of (12, 8) px with the looper idled after each one. The saved x must end up
        // past the centre at 0.5.
        repeat(5) { mark.performTouchInput { moveBy(Offset(12f, 8f)) }; shadowOf(Looper.getMainLooper()).idle() }
        mark.performTouchInput { up() }
        until { marks(1)[2].getDouble("x") > 0.5 }
        // The same steps with no frame between them take the mark as far again.
        val x1 = marks(1)[2].getDouble("x")
        mark.performTouchInput { down(center); repeat(5) { moveBy(Offset(12f, 8f)) }; up() }
        until { marks(1)[2].getDouble("x") != x1 }
        // The second drag must move the mark as far as the first one did. For example, if the
        // first drag took x from 0.5 to 0.62, the second must reach about 0.74, within 0.01.
        assertEquals(x1 - 0.5, marks(1)[2].getDouble("x") - x1, 0.01)
        // Flips the screen's single toggle, after which a tap on "Щит" opens its "Метка" sheet.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Щит").performClick()
        show("Метка")
        fields().onFirst().performTextReplacement("Щит ВРУ")
        rule.onNodeWithText("Сохранить").performClick()
        // "Щит" is the second stored mark (index 1); its label is renamed and then it is removed,
        // leaving two marks.
        until { marks(1)[1].getString("label") == "Щит ВРУ" }
        rule.onNodeWithText("Щит ВРУ").performClick()
        rule.onNodeWithText("Убрать метку").performClick()
        until { marks(1).size == 2 }
        assertTrue(marks(1).none { it.optString("label") == "Щит ВРУ" })
    }

    @Test fun watchACameraFromAMark() {
        var fullscreen: Long? = null
        card(onFullscreen = { fullscreen = it })
        show("Въезд")
        // Tapping the mark opens a sheet showing its camera "КПП-1". Full screen passes camera id
        // 1 to the callback.
        rule.onNodeWithText("Въезд").performClick()
        show("Во весь экран")
        rule.onNodeWithText("КПП-1").assertExists()
        rule.onNodeWithText("Во весь экран").performClick()
        assertEquals(1L, fullscreen)
    }
}
