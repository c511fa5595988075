/*
 * Drives the tracking screen, set directly as content, against a fresh stub server for each test.
 * The @Before step signs in, shows the screen and waits for the "1 на связи · 3 всего" summary, so
 * every test starts with the devices loaded. The map is checked through its osmdroid overlays,
 * found by walking the activity's view tree, not through Compose semantics. Server effects are
 * checked in the stub's tables and request log, and toasts in Toasts.items. The tests cover the
 * live map, the device list, history, add/edit/delete, the connectivity sheet and the
 * weigh-station layer.
 */
package com.dralelio.smartvision.ui.tracking

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dralelio.smartvision.settle
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayWithIW
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tracking section's jobs against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * An Android rule is used because mapView needs rule.activity to reach the window's view tree.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit makes a new instance per test, so each test gets its own server with freshly seeded
     * rows; stop closes it.
     */
    private val stub = StubServer()

    /**
     * Sign-in must come before setContent, so the screen's first requests already carry a session.
     */
    @Before fun start() {
        signIn(stub)
        rule.setContent { PanoTheme { TrackingScreen() } }
        show("1 на связи · 3 всего")
    }

    @After fun stop() = stub.close()

    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()
    /**
     * Polls for up to 10 seconds until some node shows exactly this text, and fails the test on
     * timeout.
     */
    private fun show(text: String) = rule.waitUntil(10_000) { nodes(text).isNotEmpty() }
    // The view model's work resumes on the main looper, which the test thread runs by hand.
    private fun toast(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Toasts.items.value.any { it.text == text }
    }

    /**
     * Depth-first search from the decor view for the first MapView. The !! fails the test at once
     * if no map is in the hierarchy.
     */
    private fun mapView(): MapView {
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        return find(rule.activity.window.decorView)!!
    }
    /**
     * Markers keyed by title. With duplicate titles, associateBy keeps the last one.
     */
    private fun markers() = mapView().overlays.filterIsInstance<Marker>().associateBy { it.title }
    /**
     * The device list opens from the "Приборы" button. "Погрузчик" appearing shows the list has
     * been drawn.
     */
    private fun openList() {
        rule.onNodeWithContentDescription("Приборы").performClick()
        show("Погрузчик")
    }

    @Test fun liveMapAndDeviceListWithNewDevices() {
        rule.waitUntil(10_000) { markers().keys.containsAll(setOf("Газель", "Погрузчик")) }
        // Zones are the titled overlays that are not markers, such as the polygons behind
        // OverlayWithIW. Untitled overlays drop out through mapNotNull.
        fun zones() = mapView().overlays.filter { it !is Marker }.mapNotNull { (it as? OverlayWithIW)?.title }.toSet()
        // The seeded "Маршрут" is switched off: the monitoring map does not draw it.
        rule.waitUntil(10_000) { zones() == setOf("Склад", "Стоянка") }
        // The stand-in moves the online device to the next point of its route on each poll.
        val first = markers().getValue("Газель").position.longitude
        rule.waitUntil(10_000) { markers().getValue("Газель").position.longitude != first }
        openList()
        // The banner for unknown devices lists terminal 013900000777 with its protocol, plate and
        // speed line.
        rule.onNodeWithText("Обнаружены новые устройства").assertExists()
        rule.onNodeWithText("013900000777").assertExists()
        rule.onNodeWithText("JT/T 808 · А123ВС77 · 0 км/ч").assertExists()
    }

    @Test fun deviceDetailAndFollow() {
        openList()
        rule.onNodeWithText("Газель").performClick()
        show("Веду")
        // Following keeps the device in the middle of the map as it moves.
        val marker = markers().getValue("Газель")
        // The marker captured above is read again on each poll, so this needs the same Marker
        // object to be moved in place. The tolerance is 1e-4 degrees of longitude.
        rule.waitUntil(10_000) { abs(mapView().mapCenter.longitude - marker.position.longitude) < 1e-4 }
        // Tapping "Веду" turns following off, and the label flips to "Вести".
        rule.onNodeWithText("Веду").performClick()
        show("Вести")
        rule.onNodeWithText("0 км/ч").assertExists()
        // The sensor block starts collapsed with its count in the title. It is scrolled into view
        // and expanded before the voltage and the comma-joined active inputs are checked.
        rule.onNodeWithText("Показания датчиков (3)").performScrollTo().performClick()
        rule.onNodeWithText("12,6 В").assertExists()
        rule.onNodeWithText("Зажигание, Дверь").assertExists()
    }

    @Test fun routeHistoryForAPeriod() {
        openList()
        rule.onNodeWithText("Газель").performClick()
        rule.onNodeWithText("История").performScrollTo().performClick()
        // The first period shown gives 3 points and 0,2 km. A polyline with exactly 3 points must
        // then appear on the map.
        show("3 точки · 0,2 км за период")
        rule.waitUntil(10_000) { mapView().overlays.filterIsInstance<Polyline>().any { it.actualPoints.size == 3 } }
        // Choosing the 8-hour period reloads the route, now with 7 points and 1,8 km.
        rule.onNodeWithText("8 ч").performScrollTo().performClick()
        show("7 точек · 1,8 км за период")
    }

    @Test fun routeSwitchedOffWhileItLoadsIsNotDrawn() {
        openList()
        rule.onNodeWithText("Газель").performClick()
        // While the test holds the stand-in, the route request waits there.
        synchronized(stub) {
            // The first click requests the route, and the second turns history off while that
            // request is still held on the stub's monitor.
            rule.onNodeWithText("История").performScrollTo().performClick()
            rule.onNodeWithText("История").performClick()
        }
        // The monitor is released by now. Waiting for the request in the log, then settling, lets
        // the late answer arrive before the assertion.
        rule.waitUntil(10_000) { stub.log.any { it.startsWith("GET /api/tracking/track/1/") } }
        settle()
        rule.waitForIdle()
        // No 3-point polyline may be drawn from the answer that came after history was switched
        // off.
        assertTrue(mapView().overlays.filterIsInstance<Polyline>().none { it.actualPoints.size == 3 })
    }

    @Test fun addTrackerWithAWrongIdLengthRefused() {
        rule.onNodeWithText("Прибор").performClick()
        show("Новый прибор")
        // Five digits are rejected before any request is sent, as the log check below confirms.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("12345")
        rule.onNodeWithText("Сохранить").performClick()
        show("ID терминала: нужно 12 цифр")
        assertFalse(stub.log.any { it.startsWith("POST /api/tracking/devices/create/") })
        // The 12 digits match the unknown device shown in the banner. The second text field takes
        // the name.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("013900000777")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Камаз")
        rule.onNodeWithText("Сохранить").performClick()
        toast("Прибор добавлен")
        val added = stub.rows("trackers").single { it.getString("phone") == "013900000777" }
        assertEquals("Камаз", added.getString("name"))
        // The protocol is stored as jt808 even though the test never picks one.
        assertEquals("jt808", added.getString("protocol"))
        // The unknown device that sent packets is now on the map, and the list's banner is gone.
        rule.waitUntil(10_000) { "Камаз" in markers() }
        openList()
        assertTrue(nodes("Обнаружены новые устройства").isEmpty())
    }

    @Test fun editTracker() {
        openList()
        // The first edit button belongs to "Газель", the tracker with row id 1 checked below.
        rule.onAllNodesWithContentDescription("Изменить прибор").onFirst().performClick()
        show("Прибор «Газель»")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Газель Next")
        // Clicking "Активен" toggles the flag, which must end up false on the server.
        rule.onNodeWithText("Активен").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        toast("Сохранено")
        val row = stub.row("trackers", 1)!!
        assertEquals("Газель Next", row.getString("name"))
        assertFalse(row.getBoolean("is_active"))
        // A switched-off tracker leaves the map (the buildings' pins stay).
        rule.waitUntil(10_000) { markers().keys.let { "Погрузчик" in it && "Газель Next" !in it && "Газель" !in it } }
    }

    @Test fun deleteTracker() {
        openList()
        // The last delete button belongs to "Резерв", row id 3, and opens a confirmation titled
        // with its name.
        rule.onAllNodesWithContentDescription("Удалить прибор").onLast().performClick()
        show("Прибор «Резерв»")
        // The last node labelled "Удалить" is taken, which here is the dialog's confirm button.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        toast("Прибор удалён")
        assertNull(stub.row("trackers", 3))
        rule.waitUntil(10_000) { nodes("Резерв").isEmpty() }
    }

    @Test fun connectivitySheet() {
        rule.onNodeWithContentDescription("Связь приборов").performClick()
        // The default window shows one percentage and drop summary per device. Switching to 7 days
        // changes the first figure to 99,7 %.
        show("97,9 %")
        rule.onNodeWithText("обрывов 1 · самый долгий 0 ч 30 мин").assertExists()
        rule.onNodeWithText("92,4 %").assertExists()
        rule.onNodeWithText("обрывов 2 · самый долгий 1 ч 30 мин").assertExists()
        rule.onNodeWithText("7 дн").performClick()
        show("99,7 %")
    }

    @Test fun weighStationLayer() {
        val layer = "Весовые станции АПВГК"
        rule.onNodeWithContentDescription(layer).performClick()
        rule.waitUntil(10_000) { "АПВГК М-4, 52 км" in markers() }
        // Turning the layer on is saved as tk.apvgk in the "pano" preferences (mode 0 is
        // MODE_PRIVATE). The second click removes the station marker again.
        assertTrue(rule.activity.getSharedPreferences("pano", 0).getBoolean("tk.apvgk", false))
        rule.onNodeWithContentDescription(layer).performClick()
        rule.waitUntil(10_000) { "АПВГК М-4, 52 км" !in markers() }
    }
}
