package com.dralelio.smartvision.ui.reports

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the report charts rest on: the value grid's labels and the time axis of the printed page. */
class ReportRulesTest {
    @Test fun gridLabelsKeepTheDecimalsOfTheirStep() {
        // A range of 10 gives a step of 2.5: every tick keeps its half.
        val sc = ChartScale.of(listOf(RSeries("v", listOf(0.0 to 0.0, 60.0 to 10.0))))
        assertEquals(listOf("0,0", "2,5", "5,0", "7,5", "10,0"), sc.ticks.map { RF.fmtNum(it, sc.dec) })
        assertEquals(3, ChartScale.of(listOf(RSeries("v", listOf(0.0 to 0.0, 60.0 to 0.1)))).dec)
    }

    @Test fun printedChartTimesAreInTheReportsZone() {
        val chart = RChart("speed", "Скорость", datasets = listOf(RSeries("v", listOf(0.0 to 1.0, 3600.0 to 2.0))))
        val zone = TimeZone.getTimeZone(if (TimeZone.getDefault().rawOffset == 5 * 3_600_000) "UTC" else "GMT+05:00")
        val html = ReportHtml.build("t", emptyList(), listOf(chart), emptyMap(), emptyMap(), emptyMap(), tz = zone)
        val start = if (zone.id == "UTC") "00:00" else "05:00"
        assertTrue(html, html.contains(">$start</text>"))
    }
}
