/*
 * Covers the geofences screens against a StubServer: the zone list with its osmdroid overview map,
 * switching zones, rollback on failure, GeoJSON export, event journals, the zone card, and
 * creating, editing, validating and deleting zones. The signIn setup waits for Ready before any
 * test composes. Map checks find the MapView by walking the activity's view tree, and taps reach
 * it as raw MotionEvents rather than through Compose. Server effects are read back from stub rows
 * and its request log.
 */
package com.dralelio.smartvision.ui.geofences

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.app
import com.dralelio.smartvision.await
import com.dralelio.smartvision.saveDocument
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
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
import org.osmdroid.views.overlay.OverlayWithIW
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The geofences section's jobs against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GeofencesTest {
    // Effects run on the main thread as in the app, so the zones' load resumes there and not on the IO thread.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * JUnit builds a new instance per test, so each test has its own stub, which stop closes.
     */
    private val stub = StubServer()

    /**
     * Waits for Ready after signing in, so every screen composes with a session in place.
     */
    @Before fun signIn() {
        awaitAuth<Auth.SignedOut>()
        await { app.signIn(stub.url, "operator", "secret") }
        awaitAuth<Auth.Ready>()
    }

    @After fun stop() = stub.close()

    /**
     * Unlike toast, this does not step the looper; it relies on the rule's own idling.
     */
    private fun show(text: String) = rule.waitUntil(10_000) { nodes(text).isNotEmpty() }
    // The view models' work resumes on the main looper, which the test thread runs by hand.
    private fun toast(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Toasts.items.value.any { it.text == text }
    }
    /**
     * Null once the stub has no row with this id.
     */
    private fun zone(id: Long) = stub.row("geofences", id)
    private fun nodes(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes()

    private fun mapView(): MapView {
        // Depth-first search of the view tree; the first MapView found is returned.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        // !! fails the test at once if no map is on screen.
        return find(rule.activity.window.decorView)!!
    }

    /** A finger tap on the map at [x], [y] pixels, then the wait that tells it from a double tap. */
    private fun tapMap(x: Float, y: Float) {
        val map = mapView()
        // Both events share the down time t; the up comes 40 ms later, short enough to count as a
        // tap.
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        // 600 ms of looper time lets the double-tap window lapse, so the map handles the tap as a
        // single one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        rule.waitForIdle()
    }

    @Test fun zoneListWithOverviewMap() {
        rule.setContent { PanoTheme { GeofencesScreen({}, {}) } }
        show("Маршрут")
        // The stub holds three zones, two of them on.
        rule.onNodeWithText("3 зоны · включено 2").assertExists()
        // The corridor's length is shown with a comma decimal, 1,29 km.
        rule.onNodeWithText("коридор · все приборы · 1,29 км").assertExists()
        rule.waitForIdle()
        // Overlays of other types are skipped, and the set ignores order and repeats.
        val shapes = mapView().overlays.mapNotNull { (it as? OverlayWithIW)?.title }
        assertEquals(setOf("Склад", "Маршрут", "Стоянка"), shapes.toSet())
    }

    @Test fun switchZoneOnOrOff() {
        rule.setContent { PanoTheme { GeofencesScreen({}, {}) } }
        show("Склад")
        // The first switch belongs to Склад, zone 1, as the assertion below expects.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        toast("Зона выключена")
        assertFalse(zone(1)!!.getBoolean("is_active"))
        // The count of zones on falls from two to one.
        rule.onNodeWithText("3 зоны · включено 1").assertExists()
    }

    @Test fun switchFailureRollsBack() {
        rule.setContent { PanoTheme { GeofencesScreen({}, {}) } }
        show("Склад")
        // Removing zone 1 from the stub first makes the switch's update fail.
        stub.delete("geofences", 1)
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        // Waits for any error toast, stepping the looper on each poll.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); Toasts.items.value.any { it.error } }
        // The count is back at two on, so the flip was undone.
        rule.onNodeWithText("3 зоны · включено 2").assertExists()
    }

    @Test fun exportZonesAsGeoJson() {
        rule.setContent { PanoTheme { GeofencesScreen({}, {}) } }
        show("Склад")
        rule.onNodeWithContentDescription("Выгрузить в GeoJSON").performClick()
        val file = saveDocument(rule.activity).second
        toast("Зоны выгружены")
        // The file parses as a collection with one feature per zone.
        val features = JSONObject(file.toString()).getJSONArray("features")
        assertEquals(3, features.length())
        val square = features.getJSONObject(0).getJSONObject("geometry")
        assertEquals("Polygon", square.getString("type"))
        // GeoJSON puts longitude first, so the first vertex comes out as [37.62,55.75].
        assertEquals("[37.62,55.75]", square.getJSONArray("coordinates").getJSONArray(0).getJSONArray(0).toString())
    }

    @Test fun eventJournalOfAllZones() {
        rule.setContent { PanoTheme { GeofencesScreen({}, {}) } }
        show("Склад")
        rule.onNodeWithContentDescription("Журнал событий").performClick()
        // The journal button shows events of every zone.
        show("Въезд · Газель")
        rule.onNodeWithText("Стоянка · 58 км/ч").assertExists()
        rule.onNodeWithText("Склад · отправлено").assertExists()
    }

    @Test fun zoneCardWithItsJournal() {
        rule.setContent { PanoTheme { ZoneScreen(1, {}, {}) } }
        show("Въезд · Газель")
        rule.onNodeWithText("Склад").assertExists()
        // The devices come in after the zone.
        show("Газель")
        rule.onNodeWithText("въезд, скорость > 20 км/ч").assertExists()
        rule.onNodeWithText("Ворота с севера").assertExists()
        // The one-zone journal leaves the other zones' events out.
        assertTrue(nodes("Превышение · Погрузчик").isEmpty())
    }

    @Test fun zoneCardNoteClearsAfterAGoodReload() {
        rule.setContent { PanoTheme { ZoneScreen(9, {}, {}) } }
        // Zone 9 is not in the stub yet, so the card shows its not-found note.
        show("Зона не найдена: её могли удалить")
        // Adds zone 9 to the stub, so the next load finds it.
        stub.insert("geofences", JSONObject().put("id", 9).put("account_id", 1).put("name", "Навес")
            .put("kind", "circle").put("points", JSONArray("[[55.7,37.6]]")).put("radius_m", 80))
        // The test moves the activity down to STARTED and back to RESUMED to make the card load
        // again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        show("Навес")
        // After the good load, the earlier note is gone.
        assertTrue(nodes("Зона не найдена: её могли удалить").isEmpty())
    }

    @Test fun createZoneDrawnOnTheMap() {
        var saved: Long? = null
        // onSaved receives the id of the zone written; null means not yet.
        rule.setContent { PanoTheme { ZoneEditScreen(null, {}, { saved = it }) } }
        // Газель on screen shows that the device list has loaded.
        show("Газель")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Парковка")
        val map = mapView()
        // Taps at 30%/30%, 70%/30% and 50%/70% of the map draw a triangle.
        tapMap(map.width * 0.3f, map.height * 0.3f)
        tapMap(map.width * 0.7f, map.height * 0.3f)
        tapMap(map.width * 0.5f, map.height * 0.7f)
        // Ticks the device that the assertion below expects as tracker_ids [2].
        rule.onNodeWithText("Погрузчик").performScrollTo().performClick()
        rule.onNodeWithText("Добавить").performClick()
        toast("Зона добавлена")
        val z = zone(saved!!)!!
        assertEquals("Парковка", z.getString("name"))
        assertEquals("polygon", z.getString("kind"))
        assertEquals(3, z.getJSONArray("points").length())
        assertEquals("[2]", z.getJSONArray("tracker_ids").toString())
    }

    @Test fun editZoneIntoACircle() {
        var saved: Long? = null
        rule.setContent { PanoTheme { ZoneEditScreen(1, {}, { saved = it }) } }
        show("Газель")
        rule.onNodeWithText("Склад").performTextReplacement("Склад у ворот")
        // The circle's centre and its 100 m radius come from the editor, and the test pins them to
        // 55.751, 37.622 and 100.0.
        rule.onNodeWithText("Круг").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        toast("Сохранено")
        assertEquals(1L, saved)
        val z = zone(1)!!
        assertEquals("Склад у ворот", z.getString("name"))
        assertEquals("circle", z.getString("kind"))
        val centre = z.getJSONArray("points").getJSONArray(0)
        assertEquals(55.751, centre.getDouble(0), 1e-9)
        assertEquals(37.622, centre.getDouble(1), 1e-9)
        assertEquals(100.0, z.getDouble("radius_m"), 0.0)
    }

    @Test fun emptyNameOrTooFewPointsIsRefused() {
        rule.setContent { PanoTheme { ZoneEditScreen(null, {}, {}) } }
        show("Газель")
        // An empty name is refused first.
        rule.onNodeWithText("Добавить").performClick()
        show("Укажите название зоны")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Парковка")
        // Only one vertex, so the next add fails on the vertex count.
        tapMap(mapView().width * 0.5f, mapView().height * 0.5f)
        rule.onNodeWithText("Добавить").performClick()
        show("Нужно минимум 3 вершины")
        // Neither refusal sent a create request.
        assertFalse(stub.log.any { it.startsWith("POST /api/geofences/create/") })
    }

    @Test fun deleteZone() {
        var back = false
        rule.setContent { PanoTheme { ZoneScreen(1, { back = true }, {}) } }
        show("Изменить")
        rule.onNodeWithText("Удалить").performScrollTo().performClick()
        // onLast confirms in the dialog.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        toast("Зона удалена")
        assertTrue(back)
        assertNull(zone(1))
        // The zone's events are gone as well.
        assertTrue(stub.rows("geofence_events").none { it.getLong("geofence_id") == 1L })
    }
}
