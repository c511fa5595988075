package com.dralelio.smartvision.ui.reports

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.app
import com.dralelio.smartvision.awaitAuth
import com.dralelio.smartvision.saveDocument
import com.dralelio.smartvision.signIn
import com.dralelio.smartvision.stubs.StubServer
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.PanoTheme
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reports jobs: the screen inside PanoTheme with its real view model, ApiClient and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReportsScreenTest {
    // Effects run on the main thread as in the app (the print view must be made there).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val stub = StubServer()

    @Before fun open() {
        awaitAuth<Auth.SignedOut>()
        signIn(stub)
        rule.setContent { PanoTheme { ReportsScreen() } }
        until { shown("Построить") }
    }

    @After fun stop() = stub.close()

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [cond] while the main looper runs what the screen's effects posted there. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun build() {
        click("Построить")
        until { shown("Период: с", substring = true) }
    }

    @Test fun buildFollowsThePeriodAndRefusesNoTracker() {
        click("Все приборы (3)")
        click("Снять все")
        click("Готово")
        click("Построить")
        rule.onNodeWithText("Выберите хотя бы один прибор").assertExists()
        assertTrue(stub.log.none { it == "POST /api/reports/run/" })
        click("Приборы не выбраны")
        click("Выбрать все")
        click("Готово")
        // Yesterday holds the first tracker's second day, 4.2 km, and the second's 3.3 km.
        click("Вчера")
        build()
        until { shown("4,2") }
        rule.onNodeWithText("7,5").assertExists()
        assertTrue(shown("Нет данных за период"))
        // A second build in a row shows its own rows: 7 days hold the first tracker's 13.3 km.
        click("7 дней")
        click("Построить")
        until { shown("13,3") }
    }

    @Test fun cancelStopsARunningBuild() {
        // While the test holds the stand-in, the run request waits there.
        synchronized(stub) {
            click("Построить")
            until { shown("Отменить") }
            click("Отменить")
            until { shown("Построить") }
        }
        assertTrue(Toasts.items.value.any { it.text == "Построение отменено" })
        rule.waitForIdle()
        assertTrue(!shown("Период: с", substring = true))
    }

    @Test fun placeNamesReplaceCoordinatesInTables() {
        build()
        click("Стоянки")
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("line1.1")
        // The names are asked one a second: the paused clock moves on while the test waits.
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
            shown("База «Северный парк»") && shown("АЗС на Полевой")
        }
        // No named place lies near the loader's stop, so its coordinates stay.
        assertTrue(shown("55.79000, 37.68000"))
        assertTrue(stub.log.count { it == "GET /api/geo/reverse/" } >= 3)
    }

    @Test fun tableExportsToCsv() {
        build()
        click("CSV")
        click("Сохранить")
        val (ask, out) = saveDocument(rule.activity)
        val name = ask.getStringExtra(Intent.EXTRA_TITLE)!!
        assertTrue(name, name.matches(Regex("summary_\\d{8}-\\d{8}\\.csv")))
        until { Toasts.items.value.any { it.text == "Файл сохранён" } }
        val lines = out.toString("UTF-8").removePrefix("\uFEFF").split("\r\n")
        assertEquals("Прибор;Пробег, км;В движении;Стоянок;Макс. скорость, км/ч;Последнее место", lines[0])
        assertTrue(lines[1], lines[1].startsWith("Газель;13,3;01:15:00;4;55;"))
        assertTrue(lines.contains("Резерв;Нет данных за период"))
        // A flat table writes its total once.
        assertEquals(listOf("Итого;16,7;01:45:00;5;55;"), lines.filter { it.startsWith("Итого") })
    }

    @Test fun traceDownloadsAsCsv() {
        click("Пробег и стоянки")
        click("Трек")
        build()
        rule.onAllNodesWithContentDescription("Скачать трек CSV")[0].performClick()
        until { shown("trace_1_", substring = true) }
        click("Поделиться")
        until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.dralelio.smartvision.files", uri.authority)
        val csv = File(app.cacheDir, "export/" + uri.lastPathSegment).readText().split("\r\n")
        assertEquals("time;lat;lon;speed_kmh", csv[0])
        assertEquals(12, csv.size)
        assertTrue(stub.log.contains("GET /api/reports/trace.csv"))
    }

    @Test fun printBuildsTheReportPageForThePrintFramework() {
        build()
        rule.onNodeWithContentDescription("Печать или PDF").performClick()
        val field = ReportPrinter::class.java.getDeclaredField("view").apply { isAccessible = true }
        until { field.get(ReportPrinter) != null }
        val page = shadowOf(field.get(ReportPrinter) as WebView)
        val html = page.lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<h1>Пробег и стоянки</h1>"))
        assertTrue(html.contains("Приборы: все (3)"))
        assertTrue(html.contains("<h2>Стоянки</h2>") && html.contains("<svg"))
        // The loaded page goes to the system print manager (Robolectric has no print service behind it).
        page.performSuccessfulPageLoadClientCallbacks()
        rule.waitForIdle()
        assertTrue(Toasts.items.value.none { it.text == "Печать на этом телефоне недоступна" })
    }
}
