package com.dralelio.smartvision.ui.reports

import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Форматирование ячеек, сортировка, итоги, CSV и пресеты дат для отчётов.
 * Даты показываются в заданном часовом поясе (по умолчанию — устройства);
 * пресеты дат считаются от местной полуночи.
 */
object RF {

    // идентификаторы форматов колонок
    const val DT = "dt"
    const val DUR = "dur"
    const val KM = "km"
    const val KMH = "kmh"
    const val INT = "int"
    const val PCT = "pct"
    const val H = "h"
    const val PLACE = "place"
    const val COORDS = "coords"
    const val TEXT = "text"
    const val FLAG = "flag"

    // служебные поля плоских строк: устройство и подзаголовок группы
    const val DEVICE = "__device"
    const val SUB = "__sub"

    val FORMATS = listOf(DT, DUR, KM, KMH, INT, PCT, H, PLACE, COORDS, TEXT, FLAG)

    /** fmt, по которым строки сортируются как числа. */
    val NUMERIC = setOf(KM, H, KMH, INT, PCT, DUR)

    /** Сквозные таблицы: строки всех групп в одной таблице. */
    val FLAT = setOf("summary", "latest")

    /**
     * A getter, so tr runs on each access and follows the current language.
     */
    val DEVICE_COL: RCol
        get() = RCol(DEVICE, tr("Прибор"), TEXT)

    // ---------- парсинг ----------

    /** Число из сырого значения: null → null, Boolean → 1/0, Number → double, строка — разбор. */
    fun num(v: Any?): Double? = when (v) {
        null -> null
        is Boolean -> if (v) 1.0 else 0.0
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }

    /** Истинность сырого значения колонки. */
    private fun truthy(v: Any?): Boolean = when (v) {
        // Only emptiness counts for strings, so "0" and "false" are truthy.
        null -> false
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> v.isNotEmpty()
        is Collection<*> -> v.isNotEmpty()
        is Map<*, *> -> v.isNotEmpty()
        else -> true
    }

    // ---------- форматирование чисел, дат и ячеек ----------

    /** Число с `dec` знаками, округление half-even. */
    fun fixed(n: Double, dec: Int): String =
        BigDecimal(n).setScale(dec, RoundingMode.HALF_EVEN).toPlainString()

    private fun fmtLocal(pattern: String, ms: Long, tz: TimeZone): String {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance. Locale.US
        // keeps the digits ASCII regardless of the device locale.
        val f = SimpleDateFormat(pattern, Locale.US)
        f.timeZone = tz
        return f.format(Date(ms))
    }

    /** ts (сек. epoch) → «дд.мм.гггг ЧЧ:ММ:СС» в заданном поясе (по умолч. — устройства). */
    fun fmtDt(ts: Any?, tz: TimeZone = TimeZone.getDefault()): String {
        val t = num(ts) ?: return ""
        // ts is in epoch seconds. Fractional milliseconds are truncated by toLong.
        return fmtLocal(datePattern() + " HH:mm:ss", (t * 1000).toLong(), tz)
    }

    /** 93784 с → «1 02:03:04» / «02:03:04». */
    fun fmtDur(sec: Any?): String {
        val s0 = num(sec) ?: return ""
        // Without this, NaN would pass through rint and toLong as 0 and show "00:00:00"; this way
        // it shows an empty cell.
        if (s0.isNaN()) return ""
        // Math.rint rounds halves to even (2.5 s becomes 2, 3.5 s becomes 4), and negatives clamp
        // to 0. Example: 93784 s gives d=1 and r=7384, so h=2, m=3, ss=4 and the result is "1
        // 02:03:04".
        val s = maxOf(0L, Math.rint(s0).toLong())
        val d = s / 86400
        val r = s % 86400
        val h = r / 3600
        val m = (r % 3600) / 60
        val ss = r % 60
        val t = String.format(Locale.US, "%02d:%02d:%02d", h, m, ss)
        return if (d > 0) "$d $t" else t
    }

    /** Число с fmt-ом таблицы; десятичная точка — родным разделителем (i18n). */
    fun fmtNum(v: Any?, dec: Int): String {
        val n = num(v) ?: return ""
        // BigDecimal(Double) throws NumberFormatException on NaN or infinity, so those must be
        // rejected before fixed.
        if (n.isNaN() || n.isInfinite()) return ""
        // toPlainString always uses '.', so this swap is the only place the locale separator
        // enters. Example: 3.25 with dec=1 becomes "3.2" under half-even, then "3,2" if the
        // separator is ','.
        return fixed(n, dec).replace('.', I18n.decimal)
    }

    fun fmtCoords(c: Any?): String {
        val m = c as? Map<*, *> ?: return ""
        val lat = num(m["lat"]) ?: return ""
        val lon = num(m["lon"]) ?: return ""
        return "${fixed(lat, 5)}, ${fixed(lon, 5)}"
    }

    /** Ключ адреса по координате в словаре геолукапа. */
    fun geoKey(lat: Double, lon: Double): String = "${fixed(lat, 5)},${fixed(lon, 5)}"

    fun cellText(col: RCol, row: Map<String, Any?>,
                 geo: Map<String, String>? = null,
                 tz: TimeZone = TimeZone.getDefault()): String {
        val v = row[col.key]
        return when (col.fmt) {
            COORDS -> fmtCoords(v)
            H -> fmtNum(v, 1)
            DT -> fmtDt(v, tz)
            KM -> fmtNum(v, 1)
            DUR -> fmtDur(v)
            INT -> fmtNum(v, 0)
            KMH -> fmtNum(v, 0)
            PCT -> if (v == null) "" else "${fmtNum(v, 1)} %"
            // Null stays blank, so it is distinct from an explicit false, which shows "нет".
            FLAG -> if (v == null) "" else if (truthy(v)) tr("да") else tr("нет")
            PLACE -> placeText(v, geo)
            else -> v?.toString() ?: ""
        }
    }

    /** Включён ли флаг: истинность сырого значения. */
    fun flagOn(v: Any?): Boolean = v != null && truthy(v)

    /** Ячейка-адрес: готовый label → геолукап по координате → сами координаты. */
    fun placeText(v: Any?, geo: Map<String, String>?): String {
        val m = v as? Map<*, *> ?: return ""
        val label = m["label"] as? String
        if (!label.isNullOrEmpty()) return label
        val lat = num(m["lat"])
        val lon = num(m["lon"])
        if (geo != null && lat != null && lon != null) {
            // The key must be built by geoKey so it matches the lookup map. An empty address falls
            // through to the coordinates.
            geo[geoKey(lat, lon)]?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return fmtCoords(m)
    }

    /** Является ли place-ячейка координатами без адреса (кандидат на геолукап). */
    fun placeNeedsAddress(v: Any?): Boolean {
        val m = v as? Map<*, *> ?: return false
        // This mirrors the checks placeText makes before falling back to coordinates.
        return (m["label"] as? String).isNullOrEmpty() &&
            num(m["lat"]) != null && num(m["lon"]) != null
    }

    /** Координаты из place-ячейки. */
    fun pointOf(v: Any?): Pair<Double, Double>? {
        val m = v as? Map<*, *> ?: return null
        val lat = num(m["lat"])
        val lon = num(m["lon"])
        return if (lat != null && lon != null) lat to lon else null
    }

    // ---------- сортировка, итоги ----------

    /**
     * Строки отсортированы без мутации входа; `sort = null` — исходный
     * порядок. Пустые числовые значения считаются −∞.
     * Адрес сортируется по адресу, а не по сырому (пустому) полю.
     */
    fun sortedRows(rows: List<Map<String, Any?>>, sort: RSort?,
                   geo: Map<String, String>? = null,
                   tz: TimeZone = TimeZone.getDefault()): List<Map<String, Any?>> {
        // Returns a copy even when unsorted, so callers never hold the input list.
        if (sort == null) return rows.toList()
        val col = sort.col
        val cmp: Comparator<Map<String, Any?>> = if (col.fmt in NUMERIC || col.fmt == DT) {
            Comparator { a, b ->
                val x = num(a[col.key]?.takeUnless { it == "" }) ?: Double.NEGATIVE_INFINITY
                val y = num(b[col.key]?.takeUnless { it == "" }) ?: Double.NEGATIVE_INFINITY
                x.compareTo(y)
            }
        } else {
            // Text columns compare the displayed text, so PLACE sorts by the resolved address and
            // FLAG by the translated yes/no.
            compareBy { cellText(col, it, geo, tz).lowercase() }
        }
        // sortedWith is stable, so rows with equal keys keep their input order in both directions.
        return if (sort.dir < 0) rows.sortedWith(cmp.reversed()) else rows.sortedWith(cmp)
    }

    /**
     * Итоговая строка: для колонок с agg — максимум (agg == "max") или сумма
     * числовых значений; колонки без чисел пропускаются.
     */
    fun totalsRow(cols: List<RCol>, rows: List<Map<String, Any?>>): Map<String, Double>? {
        val totals = linkedMapOf<String, Double>()
        for (col in cols) {
            val agg = col.agg
            if (agg.isNullOrEmpty()) continue
            // Non-numeric strings are dropped by num, so they neither add to the total nor block
            // it.
            val vals = rows.mapNotNull { num(it[col.key]?.takeUnless { v -> v == "" }) }
            if (vals.isEmpty()) continue
            // Any agg value other than "max" sums the values.
            totals[col.key] = if (agg == "max") vals.max() else vals.sum()
        }
        // Returns null when no column produced a total, so callers add no TOTAL line.
        return totals.takeIf { it.isNotEmpty() }
    }

    // ---------- группировка по дням ----------

    /** Ключ дня строки в выбранном поясе (по умолч. — устройства). */
    fun dayKey(ts: Any?, tz: TimeZone = TimeZone.getDefault()): String =
        fmtLocal(datePattern(), ((num(ts) ?: 0.0) * 1000).toLong(), tz)

    /** Строки, отсортированные по t0, → пары (день, строки); строка без t0 — ко дню нулевой метки. */
    fun dayBuckets(rows: List<Map<String, Any?>>,
                   tz: TimeZone = TimeZone.getDefault()): List<Pair<String, List<Map<String, Any?>>>> {
        val map = linkedMapOf<String, MutableList<Map<String, Any?>>>()
        // Sorting first makes the insertion-ordered map chronological. Rows without t0 sort as 0,
        // come first, and land in the epoch's date in tz.
        for (r in rows.sortedBy { num(it["t0"]) ?: 0.0 }) {
            val key = dayKey(r["t0"], tz)
            map.getOrPut(key) { mutableListOf() } += r
        }
        return map.entries.map { it.key to it.value.toList() }
    }

    // ---------- плоский вид: строки всех устройств в одну таблицу ----------

    /**
     * Плоские строки: data-строки всех групп с добавленными полями
     * «__device»/«__sub» + отдельно группы без строк. Вход не мутируется.
     */
    fun flatRows(t: RTable): Pair<List<Map<String, Any?>>, List<RGroup>> {
        val out = mutableListOf<Map<String, Any?>>()
        val failed = mutableListOf<RGroup>()
        for (g in t.groups) {
            if (g.rows.isNotEmpty()) {
                // With map plus the right side wins, so any existing __device or __sub in the row
                // is overwritten by the group's values.
                for (r in g.rows) out += r + mapOf(DEVICE to g.title, SUB to g.sub)
            } else failed += g
        }
        return out to failed
    }

    /** Есть ли в таблице колонка t0 (возможна разбивка по дням). */
    fun hasDayGrouping(t: RTable): Boolean = t.columns.any { it.key == "t0" }

    /** Сырой флаг опции таблицы (numbering/totals/group_day). */
    fun opt(t: RTable, name: String): Boolean = truthy(t.opts[name])

    // ---------- линейная развёртка (превью и PDF) ----------

    /**
     * Таблица → плоский список строк для отрисовки без вложенности групп:
     * GROUP-заголовок, EMPTY-сообщение, DAY-разрез дней, DATA-строка, TOTAL.
     * Сортировка и итоги применяются тут же.
     *
     * Сквозные таблицы ([FLAT]) — одна общая таблица по строкам всех групп.
     * Общий итог по всем — только при >1 группы; итоги — только при ≥2 строк.
     */
    fun tableLines(t: RTable, sort: RSort? = null, geo: Map<String, String>? = null,
                   byDay: Boolean? = null,
                   tz: TimeZone = TimeZone.getDefault()): List<RLine> {
        val cols = t.columns
        val hasTotals = opt(t, "totals")
        val out = mutableListOf<RLine>()
        fun data(i: Int, row: Map<String, Any?>) =
            out.add(RLine(RLine.Kind.DATA, row = row, n = i))

        // сквозная таблица: одна «группа» по строкам всех устройств
        if (t.key in FLAT) {
            val (rows, failed) = flatRows(t)
            // Flat DATA lines carry no index, so no numbering appears across mixed groups.
            sortedRows(rows, sort, geo, tz).forEach { r -> out.add(RLine(RLine.Kind.DATA, row = r)) }
            out.addAll(failed.map {
                // Rowless groups are listed after all data rows.
                RLine(RLine.Kind.EMPTY, text = it.empty?.takeIf { s -> s.isNotEmpty() } ?: tr("нет строк"),
                    sub = it.sub, device = it.title)
            })
            if (hasTotals && rows.size >= 2) totalsRow(cols, rows)?.let {
                out.add(RLine(RLine.Kind.TOTAL, row = it, label = tr("Итого по {n}", "n" to rows.size)))
            }
            return out
        }

        // по дням — если задано явно или опцией group_day, и есть колонка t0
        val splitByDay = (byDay ?: opt(t, "group_day")) && hasDayGrouping(t)
        val multi = t.groups.size > 1
        for (g in t.groups) {
            val rows = g.rows
            val note = g.note?.takeIf { it.isNotEmpty() }
            val empty = g.empty?.takeIf { it.isNotEmpty() }
            // заголовок группы — при нескольких группах, сообщении, примечании или для trace
            if (multi || empty != null || note != null || t.key == "trace") {
                out.add(RLine(RLine.Kind.GROUP, text = g.title, sub = g.sub,
                    hasRows = rows.isNotEmpty(), groupId = g.id))
            }
            if (rows.isEmpty()) {
                out.add(RLine(RLine.Kind.EMPTY, text = empty ?: tr("нет строк")))
                continue
            }
            // сообщение или примечание группы — между заголовком и данными
            (empty ?: note)?.let { out.add(RLine(RLine.Kind.EMPTY, text = it)) }
            // Without a split there is one bucket with a null day, so no DAY line and no day total
            // are emitted.
            for ((day, drows) in if (splitByDay) dayBuckets(rows, tz) else listOf(null to rows)) {
                day?.let { out.add(RLine(RLine.Kind.DAY, text = it)) }
                // Numbering restarts at 1 in every day bucket and every group.
                sortedRows(drows, sort, geo, tz).forEachIndexed { i, r -> data(i + 1, r) }
                if (day != null && hasTotals && drows.size >= 2) totalsRow(cols, drows)?.let {
                    out.add(RLine(RLine.Kind.TOTAL, row = it, label = tr("За день")))
                }
            }
            // итог группы — по опции totals
            if (hasTotals && rows.size >= 2) totalsRow(cols, rows)?.let {
                out.add(RLine(RLine.Kind.TOTAL, row = it, label = tr("Итого")))
            }
        }
        val allRows = t.groups.flatMap { it.rows }
        // The condition counts every group, but the label counts only groups with rows. Example: 3
        // groups with one empty gives "(2)".
        if (hasTotals && t.groups.size > 1 && allRows.size >= 2) {
            // This GROUP line separates the grand total from the last group's lines.
            out.add(RLine(RLine.Kind.GROUP,
                text = tr("Итого по всем ({n})", "n" to t.groups.count { it.rows.isNotEmpty() })))
            totalsRow(cols, allRows)?.let {
                out.add(RLine(RLine.Kind.TOTAL, row = it, label = "Σ"))
            }
        }
        return out
    }

    /** Число строк компонента: строки таблицы или непустые серии графика. */
    fun rowsCount(c: RComponent): Int = when (c) {
        is RTable -> c.groups.sumOf { it.rows.size }
        is RChart -> c.datasets.count { it.points.isNotEmpty() }
    }

    // ---------- CSV (экспорт только таблиц) ----------

    /** Поле в кавычках при разделителе/`"`/переводе строки. */
    fun csvCell(s: Any?): String {
        val str = s?.toString() ?: ""
        val sep = csvSep()
        // Quotes are doubled inside a quoted field, so a"b becomes "a""b". Only the current
        // separator triggers quoting: a ',' in text stays unquoted under ';'.
        return if (str.any { it == sep || it == '"' || it == '\n' || it == '\r' })
            "\"" + str.replace("\"", "\"\"") + "\""
        else str
    }

    /** Разделитель по локали: en — «,», иначе — «;». */
    fun csvSep(): Char = if (I18n.isEn) ',' else ';'

    private fun csvLine(cells: List<Any?>): String =
        cells.joinToString(csvSep().toString()) { csvCell(it) }

    /**
     * CSV таблицы: CRLF, разделитель [csvSep], кавычки по [csvCell]; префикс
     * BOM кладёт [csvBytes]. Клетки — текст ячейки как на экране, первая
     * колонка — устройство; итоги групп и общий — отдельными строками
     * (подпись — в первой ячейке, пусто в колонках без итога).
     */
    fun csvText(t: RTable, sort: RSort? = null, geo: Map<String, String>? = null,
                tz: TimeZone = TimeZone.getDefault()): String {
        val cols = t.columns
        val flat = t.key in FLAT
        // Numbering is dropped in the flat view because sorting interleaves rows from different
        // groups.
        val numbering = !flat && opt(t, "numbering")
        val hasTotals = opt(t, "totals")
        val lines = mutableListOf<String>()
        lines += csvLine(
            listOf(tr("Прибор")) + (if (numbering) listOf("#") else emptyList()) +
                cols.map { it.title }
        )
        // плоский вид: одна отсортированная таблица (группа "") и за ней
        // группы без строк
        val view = if (flat) {
            val (rows, failed) = flatRows(t)
            // The synthetic group has an empty title. Device names come from each row's __device,
            // and its total is labelled "Итого".
            listOf(RGroup("", rows = sortedRows(rows, sort, geo, tz))) +
                failed.map { RGroup(it.title, empty = it.empty) }
        } else {
            t.groups
        }
        for (g in view) {
            val rows = g.rows
            // A rowless group without a message writes nothing here, unlike tableLines, which
            // writes "нет строк".
            if (rows.isEmpty() && !g.empty.isNullOrEmpty()) {
                lines += csvLine(listOf(g.title) +
                    (if (numbering) listOf("") else emptyList()) + listOf(g.empty))
                continue
            }
            // разбивка по дням в CSV не применяется
            sortedRows(rows, sort, geo, tz).forEachIndexed { i, row ->
                val device = (row[DEVICE] as? String)?.takeIf { it.isNotEmpty() } ?: g.title
                lines += csvLine(listOf(device) +
                    (if (numbering) listOf(i + 1) else emptyList()) +
                    cols.map { c -> cellText(c, row, geo, tz) })
            }
            val totals = if (hasTotals && rows.size >= 2) totalsRow(cols, rows) else null
            if (totals != null) {
                val label = if (g.title.isNotEmpty()) g.title + tr(": итого") else tr("Итого")
                lines += csvLine(listOf(label) +
                    (if (numbering) listOf("") else emptyList()) +
                    cols.map { c ->
                        if (totals.containsKey(c.key)) cellText(c, totals, null, tz) else ""
                    })
            }
        }
        val all = t.groups.flatMap { it.rows }
        if (!flat && hasTotals && t.groups.size > 1 && all.size >= 2) totalsRow(cols, all)?.let { totals ->
            lines += csvLine(listOf(tr("Итого по всем")) +
                (if (numbering) listOf("") else emptyList()) +
                cols.map { c ->
                    if (totals.containsKey(c.key)) cellText(c, totals, null, tz) else ""
                })
        }
        // Records are joined with CRLF and there is no trailing line break. csvBytes adds a BOM so
        // spreadsheet tools detect UTF-8.
        return lines.joinToString("\r\n")
    }

    /** Байты CSV для записи/шаринга: BOM + [csvText]. */
    fun csvBytes(t: RTable, sort: RSort? = null, geo: Map<String, String>? = null,
                 tz: TimeZone = TimeZone.getDefault()): ByteArray =
        ("\uFEFF" + csvText(t, sort, geo, tz)).toByteArray(Charsets.UTF_8)

    /** «<key>_<from>-<to>.csv», даты в поясе `tz` (yyyyMMdd). */
    fun csvFilename(key: String, from: Double, to: Double,
                    tz: TimeZone = TimeZone.getDefault()): String {
        // from and to are epoch seconds, matching fmtDt.
        fun stamp(d: Double): String = fmtLocal("yyyyMMdd", (d * 1000).toLong(), tz)
        // An empty key becomes "report", for example "report_20240101-20240107.csv".
        return "${key.ifEmpty { "report" }}_${stamp(from)}-${stamp(to)}.csv"
    }

    // ---------- пресеты дат (от местной полуночи устройства) ----------

    /** Набор пресетов: ключ → подпись. */
    val PRESETS: List<Pair<String, String>>
        get() = listOf(
            "today" to tr("Сегодня"),
            "yesterday" to tr("Вчера"),
            "7d" to tr("7 дней"),
            "30d" to tr("30 дней"),
            "custom" to trp("период", "Свой"),
        )

    private fun datePattern(): String = if (I18n.isEn) "dd/MM/yyyy" else "dd.MM.yyyy"

    /** (from,to) мс эпохи для пресета по часам `nowMs` в поясе `tz`. */
    fun presetRange(key: String, nowMs: Long = System.currentTimeMillis(),
                    tz: TimeZone = TimeZone.getDefault()): Pair<Long, Long> {
        val cal = Calendar.getInstance(tz)
        cal.timeInMillis = nowMs
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // This is 00:00 of nowMs's day in tz.
        val midnight = cal.timeInMillis                    // сегодня 00:00
        return when (key) {
            "yesterday" -> {
                // A calendar step rather than subtracting DAY_MS, so a 23- or 25-hour day still
                // starts at 00:00.
                cal.add(Calendar.DAY_OF_MONTH, -1)
                cal.timeInMillis to midnight
            }
            "7d" -> (nowMs - 7L * DAY_MS) to nowMs
            "30d" -> (nowMs - 30L * DAY_MS) to nowMs
            else -> midnight to nowMs                      // "today"
        }
    }

    private const val DAY_MS = 86400_000L

    /** Смещение пояса в минутах, со знаком как у JS `getTimezoneOffset()`. */
    fun tzMinutes(nowMs: Long = System.currentTimeMillis(),
                  tz: TimeZone = TimeZone.getDefault()): Int =
        -(tz.getOffset(nowMs) / 60_000)
}
