/*
 * Turns a list of report components into one HTML string. build writes the head with the inline
 * stylesheet, the escaped title and meta lines, then walks comps in order. It hands each table or
 * chart, with the sort and per-day flag stored under its index, to table or chart, and all of them
 * append to the same StringBuilder. Each text field passes through esc before it enters the
 * markup. Tables are built from the line kinds RF.tableLines yields, and charts become SVG grid
 * lines, time labels and one polyline per series run, with a matching legend.
 */
package com.dralelio.smartvision.ui.reports

import com.dralelio.smartvision.i18n.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Сборка отчёта в самодостаточный HTML (A4-вёрстка, альбомная). Строки таблиц,
 * итоги и форматирование чисел берёт из [RF].
 * Вёрстка печатная, светлая: таблицы с повтором заголовка на каждой странице
 * (`thead{display:table-header-group}`), тонированные группы/итоги,
 * inline-SVG графики с легендой.
 */
object ReportHtml {

    /**
     * & is replaced first so the entities produced by the later replacements are not escaped a
     * second time. Single quotes pass through unchanged, and every attribute written in this
     * object is double-quoted.
     */
    fun esc(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * The row classes pair with the line kinds below: g is a group row, d a day row, t a total row
     * and e an empty row. n right-aligns numeric cells.
     */
    private const val CSS = """
@page { size: A4 landscape; margin: 10mm; }
body { font-family: sans-serif; font-size: 9pt; color: #111; margin: 0; }
h1 { font-size: 14pt; margin: 0 0 4pt; }
.meta { color: #555; margin: 0 0 10pt; }
.meta div { margin: 1pt 0; }
h2 { font-size: 11pt; margin: 14pt 0 3pt; page-break-after: avoid; }
.desc { color: #666; margin: 0 0 4pt; font-size: 8pt; }
.warn { color: #8a5a00; margin: 0 0 6pt; }
table { border-collapse: collapse; width: 100%; font-size: 7.5pt; }
thead { display: table-header-group; }
tr { page-break-inside: avoid; }
th, td { border: 0.5pt solid #bbb; padding: 2pt 3pt; text-align: left; vertical-align: top; }
th { background: #eef1f5; font-weight: 600; }
td.n { text-align: right; white-space: nowrap; }
.sub { color: #777; font-size: 6.5pt; }
tr.g td { background: #f1f3f6; font-weight: 600; }
tr.d td { background: #fafafa; font-weight: 600; }
tr.t td { background: #f5f6fa; font-weight: 600; }
tr.e td { color: #666; font-style: italic; }
.legend { font-size: 8pt; margin: 2pt 0 0; }
.legend span { margin-right: 12pt; }
.legend i { display: inline-block; width: 8pt; height: 8pt; border-radius: 4pt; margin-right: 3pt; vertical-align: -1pt; }
"""

    /**
     * sorts and byDay are keyed by a component's position in comps, so a missing index passes null
     * down to table. Charts use neither map nor geo.
     */
    fun build(
        title: String,
        meta: List<String>,
        comps: List<RComponent>,
        sorts: Map<Int, RSort>,
        byDay: Map<Int, Boolean>,
        geo: Map<String, String>,
        notes: List<String> = emptyList(),
        tz: TimeZone = TimeZone.getDefault(),
    ): String = buildString {
        append("<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>")
        append(esc(title))
        append("</title><style>").append(CSS).append("</style></head><body><h1>")
        append(esc(title))
        append("</h1><div class=\"meta\">")
        meta.forEach { append("<div>").append(esc(it)).append("</div>") }
        append("</div>")
        // All notes go into a single warning paragraph, joined with "; ", and the paragraph is
        // left out when the list is empty.
        if (notes.isNotEmpty()) append("<p class=\"warn\">").append(esc(notes.joinToString("; "))).append("</p>")
        comps.forEachIndexed { i, c ->
            when (c) {
                is RTable -> table(this, c, sorts[i], byDay[i], geo, tz)
                is RChart -> chart(this, c, tz)
            }
        }
        append("</body></html>")
    }

    /**
     * colspan is written only for spans above 1, so a span of 1 or less gives a plain cell.
     */
    private fun StringBuilder.td(v: String, num: Boolean = false, span: Int = 1) {
        append("<td")
        if (num) append(" class=\"n\"")
        if (span > 1) append(" colspan=\"").append(span).append('"')
        append('>').append(esc(v)).append("</td>")
    }

    private fun table(
        sb: StringBuilder, t: RTable, sort: RSort?, day: Boolean?, geo: Map<String, String>, tz: TimeZone,
    ) {
        // span counts every cell of a row: the data columns plus the device column in a flat
        // table, or the # column when numbering is on. Flat tables never get numbering. Example: 5
        // columns with numbering gives span 6, so group and day rows stretch over 6 cells.
        val flat = t.key in RF.FLAT
        val numbering = !flat && RF.opt(t, "numbering")
        val cols = t.columns
        val span = cols.size + if (flat || numbering) 1 else 0
        sb.append("<h2>").append(esc(t.title)).append("</h2>")
        if (t.desc.isNotBlank()) sb.append("<p class=\"desc\">").append(esc(t.desc)).append("</p>")
        sb.append("<table><thead><tr>")
        if (flat) sb.append(tr("<th>Прибор</th>"))
        else if (numbering) sb.append("<th>#</th>")
        cols.forEach { sb.append("<th>").append(esc(it.title)).append("</th>") }
        sb.append("</tr></thead><tbody>")
        // Each line kind has its own row shape. DATA and TOTAL lines without a row are skipped by
        // continue and write nothing.
        for (line in RF.tableLines(t, sort, geo, day, tz)) when (line.kind) {
            RLine.Kind.GROUP -> {
                sb.append("<tr class=\"g\">")
                // The sub text is joined with " · " only when it is not blank.
                sb.td(line.text + if (line.sub.isBlank()) "" else " · ${line.sub}", span = span)
                sb.append("</tr>")
            }
            RLine.Kind.DAY -> {
                sb.append("<tr class=\"d\">")
                sb.td(line.text, span = span)
                sb.append("</tr>")
            }
            RLine.Kind.EMPTY -> {
                sb.append("<tr class=\"e\">")
                if (flat) {
                    sb.td(line.device)
                    // In flat tables an empty line keeps the device in its own column and the
                    // message fills the rest. maxOf keeps that span at 1 or more.
                    sb.td(line.text, span = maxOf(1, span - 1))
                } else sb.td(line.text, span = span)
                sb.append("</tr>")
            }
            RLine.Kind.DATA -> {
                val r = line.row ?: continue
                sb.append("<tr>")
                if (flat) {
                    // Values under RF.SUB and RF.DEVICE that are not Strings render as empty text.
                    // The sub text gets a second, smaller line only when it is not blank.
                    val sub = r[RF.SUB] as? String ?: ""
                    sb.append("<td>").append(esc(r[RF.DEVICE] as? String ?: ""))
                    if (sub.isNotBlank()) sb.append("<br><span class=\"sub\">").append(esc(sub)).append("</span>")
                    sb.append("</td>")
                } else if (numbering) sb.td(line.n.toString(), num = true)
                // Columns whose fmt is in RF.NUMERIC get the right-aligned n class.
                cols.forEach { sb.td(RF.cellText(it, r, geo, tz), RF.NUMERIC.contains(it.fmt)) }
                sb.append("</tr>")
            }
            RLine.Kind.TOTAL -> {
                val r = line.row ?: continue
                sb.append("<tr class=\"t\">")
                // The total label takes the leading extra column when there is one. Otherwise it
                // goes into the first data column, but only if that column has no total value of
                // its own, or the label is dropped. Columns without a value get an empty cell so
                // the row stays aligned, and geo is passed as null.
                if (flat || numbering) sb.td(line.label)
                cols.forEachIndexed { i, c ->
                    when {
                        r.containsKey(c.key) -> sb.td(RF.cellText(c, r, null, tz), num = true)
                        i == 0 && !flat && !numbering -> sb.td(line.label)
                        else -> sb.td("")
                    }
                }
                sb.append("</tr>")
            }
        }
        sb.append("</tbody></table>")
    }

    /**
     * Colours are picked by series index modulo 6, so a seventh series reuses the first colour.
     * The legend uses the same rule.
     */
    private val COLORS = listOf("#2563EB", "#059669", "#D97706", "#DC2626", "#7C3AED", "#0D9488")

    private fun chart(sb: StringBuilder, ch: RChart, tz: TimeZone) {
        // Series with no non-null value are dropped before scaling, so they neither affect the
        // scale nor appear in the legend.
        val series = ch.datasets.filter { s -> s.points.any { it.second != null } }
        sb.append("<h2>").append(esc(ch.title + if (ch.unit.isBlank()) "" else ", ${ch.unit}")).append("</h2>")
        if (series.isEmpty()) {
            sb.append("<p class=\"desc\">").append(esc(ch.empty ?: tr("Нет данных за период"))).append("</p>"); return
        }
        val sc = ChartScale.of(series)
        val w = 1000.0; val h = 240.0
        val pl = 56.0; val pr = 8.0; val pt = 8.0; val pb = 22.0
        // The plot area inside the 1000×240 viewBox is pw = 1000 − 56 − 8 = 936 wide and ph = 240
        // − 8 − 22 = 210 high.
        val pw = w - pl - pr; val ph = h - pt - pb
        fun cx(v: Double) = pl + sc.fx(v) * pw
        // The fraction is inverted because SVG y grows downward. fy 1 lands at y = 8 and fy 0
        // lands at y = 8 + 210 = 218.
        fun cy(v: Double) = pt + (1 - sc.fy(v)) * ph
        // Locale.US keeps a dot as the decimal separator in SVG coordinates whatever the device
        // locale is.
        fun fmt(d: Double) = String.format(Locale.US, "%.1f", d)

        sb.append("<svg viewBox=\"0 0 1000 240\" width=\"100%\" style=\"font-family:sans-serif;font-size:11px\">")
        for (v in sc.ticks) {
            val y = cy(v)
            sb.append("<line x1=\"").append(fmt(pl)).append("\" y1=\"").append(fmt(y))
                .append("\" x2=\"").append(fmt(w - pr)).append("\" y2=\"").append(fmt(y))
                .append("\" stroke=\"#ddd\" stroke-width=\"1\"/>")
            // The tick label sits 6 units left of the plot, right-aligned, and is shifted 4 units
            // down to centre it on its grid line.
            sb.append("<text x=\"").append(fmt(pl - 6)).append("\" y=\"").append(fmt(y + 4))
                .append("\" text-anchor=\"end\" fill=\"#666\">").append(esc(RF.fmtNum(v, sc.dec))).append("</text>")
        }
        val span = sc.x1 - sc.x0
        // x values are treated as seconds, since they are multiplied by 1000 for Date. A span up
        // to 86400, one day, shows only the time, and longer spans add day and month.
        val timeFmt = if (span <= 86400) "HH:mm" else "dd.MM HH:mm"
        // Four labels sit at 0, 1/3, 2/3 and the full span, with the outer two anchored so they
        // stay inside the plot. Example: x0 = 0, x1 = 7200 gives labels at 0, 2400, 4800 and 7200
        // seconds.
        for (i in 0..3) {
            val x = sc.x0 + span * i / 3.0
            val anchor = when (i) { 0 -> "start"; 3 -> "end"; else -> "middle" }
            // Axis times are in the report's zone, as the tables' times are.
            val lbl = SimpleDateFormat(timeFmt, Locale.US).apply { timeZone = tz }.format(Date((x * 1000L).toLong()))
            sb.append("<text x=\"").append(fmt(pl + pw * i / 3.0)).append("\" y=\"").append(fmt(h - 6))
                .append("\" text-anchor=\"").append(anchor).append("\" fill=\"#666\">").append(esc(lbl)).append("</text>")
        }
        series.forEachIndexed { i, s ->
            val color = COLORS[i % COLORS.size]
            val pts = StringBuilder()
            // n counts the points of the current run, and lx/ly keep its last point for the
            // single-dot case.
            var n = 0; var lx = 0.0; var ly = 0.0
            // A run of one point becomes a dot and a longer run a polyline. Clearing pts and n
            // starts the next run empty.
            fun flush() {
                if (n == 1) sb.append("<circle cx=\"").append(fmt(lx)).append("\" cy=\"").append(fmt(ly))
                    .append("\" r=\"2\" fill=\"").append(color).append("\"/>")
                else if (n > 1) sb.append("<polyline fill=\"none\" stroke=\"").append(color)
                    .append("\" stroke-width=\"1.5\" points=\"").append(pts.toString().trim()).append("\"/>")
                pts.setLength(0); n = 0
            }
            for ((t, v) in s.points) {
                // A null value ends the current run, so gaps stay open. Example: 3, null, 5, 6
                // draws a dot and then a two-point line.
                if (v == null) { flush(); continue }
                lx = cx(t); ly = cy(v); pts.append(fmt(lx)).append(',').append(fmt(ly)).append(' '); n++
            }
            // Draws the run still open after the last point.
            flush()
        }
        sb.append("</svg><div class=\"legend\">")
        // Legend entries follow the series order and colours used for the lines.
        series.forEachIndexed { i, s ->
            sb.append("<span><i style=\"background:").append(COLORS[i % COLORS.size]).append("\"></i>")
                .append(esc(s.label)).append("</span>")
        }
        sb.append("</div>")
    }
}
