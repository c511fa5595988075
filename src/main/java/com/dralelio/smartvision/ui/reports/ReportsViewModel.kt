package com.dralelio.smartvision.ui.reports

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.data.api.obj
import com.dralelio.smartvision.data.api.parseReportsMeta
import com.dralelio.smartvision.data.api.reportRun
import com.dralelio.smartvision.data.api.reportsMeta
import com.dralelio.smartvision.data.api.reverseLabel
import com.dralelio.smartvision.data.api.traceCsv
import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import com.dralelio.smartvision.ui.components.Toasts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Отчёты: метаданные (шаблоны и приборы), форма построения, результат, экспорт CSV, печать
 * и обратный геокодинг мест в таблицах.
 *
 * Однократное 401/423 или 429 при геокодинге останавливает очередь геолокаций до следующего
 * построения или [resetSession].
 */
class ReportsViewModel : PanoViewModel() {
    /** Что было построено: имя шаблона, подписи выбранных приборов и выбраны ли все приборы. */
    data class Ran(val tplName: String, val trackerLabels: List<String>, val all: Boolean)

    var meta: ReportsMeta? by mutableStateOf(null)
        private set
    var tplId: String? by mutableStateOf(null)

    /** Множество id выбранных приборов. Пустой выбор не даёт построить отчёт. */
    var chosen: Set<Long> by mutableStateOf(emptySet())
    private var seenIds: Set<Long> = emptySet()

    var preset: String by mutableStateOf("7d")
    var customFrom: Long? by mutableStateOf(null)
    var customTo: Long? by mutableStateOf(null)

    fun period(nowMs: Long = System.currentTimeMillis()): Pair<Long, Long>? {
        // For custom, both bounds are required and the end must be strictly later; equal bounds
        // give null.
        if (preset != "custom") return RF.presetRange(preset, nowMs)
        val lo = customFrom
        val hi = customTo
        return if (lo != null && hi != null && hi > lo) lo to hi else null
    }

    /** Шаблон = выбранный id, а при его отсутствии первый из meta.templates.
     * null — meta ещё не пришла или шаблонов нет. */
    val template: RTemplate?
        get() {
            val list = meta?.templates ?: return null
            return list.firstOrNull { it.id == tplId } ?: list.firstOrNull()
        }

    var running: Boolean by mutableStateOf(false)
        private set
    var runStartedAt: Long by mutableStateOf(0L)
        private set
    var formError: String? by mutableStateOf(null)
    var result: ReportResult? by mutableStateOf(null)
        private set

    /** Растёт при каждом успешно построенном отчёте; входит в ключ кэша строк [lines]. */
    var resultSeq: Int by mutableStateOf(0)
        private set

    /** Состояние компонентов по их индексу: раскрытие, сортировка и группировка по дням. */
    val expanded = mutableStateMapOf<Int, Boolean>()
    val sorts = mutableStateMapOf<Int, RSort>()
    val byDay = mutableStateMapOf<Int, Boolean>()

    /** Обратный геокодинг: ключ `"lat,lon"` -> место или `""`, если адреса нет. */
    val geo = mutableStateMapOf<String, String>()

    /** Геокодинг включён, пока boot не сообщит иное. */
    private val geocoding: Boolean get() = boot?.geocoderOn ?: true
    private val geoWanted = LinkedHashSet<String>()
    private var geoOff = false
    private var geoJob: Job? = null
    private var runJob: Job? = null

    /** Кэш строк таблиц по ключу, который собирает [lines]. */
    private val linesCache = HashMap<String, List<RLine>>()

    override fun resetSession() {
        super.resetSession()
        // Jobs are cancelled first so a late response cannot fill the state cleared below.
        runJob?.cancel()
        geoJob?.cancel()
        meta = null
        tplId = null
        chosen = emptySet()
        seenIds = emptySet()
        preset = "7d"
        customFrom = null
        customTo = null
        running = false
        formError = null
        result = null
        ran = null
        expanded.clear()
        sorts.clear()
        byDay.clear()
        geo.clear()
        linesCache.clear()
        geoOff = false
        geoWanted.clear()
    }

    var ran: Ran? = null
        private set

    /**
     * Берёт описатель отчётов из boot-снапшота (ключ `reports`), если он там есть, и всегда
     * догружает его с сервера.
     */
    fun loadMeta() {
        // The boot snapshot is used only while nothing has loaded yet, so it never overwrites
        // server data; an unparsable snapshot is ignored.
        if (meta == null) {
            val raw = boot?.raw
            if (raw != null) {
                val onDeviceMeta = raw.obj("reports")?.let { reportsJson ->
                    runCatching { parseReportsMeta(reportsJson) }.getOrNull()
                }
                if (onDeviceMeta != null) applyMeta(onDeviceMeta)
            }
        }
        viewModelScope.launch {
            val loaded = load { api.reportsMeta() }
            if (loaded != null) applyMeta(loaded)
        }
    }
    private fun applyMeta(m: ReportsMeta) {
        val serverIds = m.trackers.map { it.id }.toSet()
        chosen = when {
            // Пользователь снял часть галочек: выбор сохраняем, убирая пропавшие приборы.
            seenIds.isNotEmpty() && !chosen.containsAll(seenIds) -> chosen intersect serverIds
            // Первая загрузка или были выбраны все: отмечаем все приборы.
            else -> serverIds
        }
        // Remembering the last server set lets the next applyMeta tell "all chosen" from a partial
        // choice.
        seenIds = serverIds
        meta = m
        // A template id that still exists is kept; otherwise the first one is used, or null when
        // there are no templates.
        if (tplId == null || m.templates.none { it.id == tplId }) {
            tplId = m.templates.firstOrNull()?.id
        }
    }

    /**
     * Проверяет шаблон, приборы и период до запроса к серверу, затем запускает построение.
     */
    fun build() {
        val m = meta ?: run {
            formError = tr("Выберите шаблон"); return
        }
        val tpl = template ?: run {
            formError = tr("Выберите шаблон"); return
        }
        // Ids follow the server's tracker order, and chosen ids no longer in meta are dropped.
        val ids = m.trackers.map { it.id }.filter { it in chosen }
        if (ids.isEmpty()) {
            formError = tr("Выберите хотя бы один прибор"); return
        }
        val (fromMs, toMs) = period() ?: run {
            formError = tr("Укажите начало и конец периода: конец позже начала"); return
        }
        formError = null
        // Отменяем предыдущий прогон, чтобы его поздний ответ не перезаписал result.
        runJob?.cancel()
        result = null
        running = true
        runStartedAt = System.currentTimeMillis()
        val ranMeta = Ran(tpl.name, m.trackers.filter { it.id in chosen }.map { it.label },
            ids.size == m.trackers.size)
        runJob = viewModelScope.launch {
            try {
                // Milliseconds become fractional seconds, e.g. 1500 ms -> 1.5.
                val res = api.reportRun(tpl.spec, ids, fromMs / 1000.0, toMs / 1000.0)
                // Ключи компонентов переиспользуют те же индексы, что прошлый отчёт, поэтому
                // раскрытие, сортировка и переключение «по дням» сбрасываются вместе с ним.
                expanded.clear()
                sorts.clear()
                byDay.clear()
                linesCache.clear()
                geoWanted.clear()
                geoOff = false
                // Only the first component opens expanded.
                if (res.components.isNotEmpty()) expanded[0] = true
                // result и ran меняются вместе.
                ran = ranMeta
                result = res
                resultSeq++
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops when cancelled by cancel,
                // a new build or resetSession. It is not treated as a report error.
                throw e
            } catch (e: ApiUnauthorized) {
                // ошибки сессии на форму не выводим
            } catch (e: ApiSuspended) {
                // ошибки сессии на форму не выводим
            } catch (e: ApiError) {
                formError = e.message
            } finally {
                // Runs on success, error and cancellation alike, so the form never stays in the
                // running state. A build cancelled for a newer one leaves the flag to that build.
                if (isActive || runJob?.isActive != true) running = false
            }
        }
    }

    /** Отменяет текущее построение и показывает уведомление. */
    fun cancel() {
        // Does nothing when idle, so no toast appears without a build.
        if (!running) return
        runJob?.cancel()
        running = false
        Toasts.show(tr("Построение отменено"))
    }

    fun toggle(i: Int) {
        // A missing entry counts as collapsed.
        expanded[i] = !(expanded[i] == true)
    }

    /** Клик по заголовку колонки: повторный переключает направление. */
    fun sortBy(i: Int, col: RCol) {
        val cur = sorts[i]
        // Columns are matched by key. The same column flips the direction 1 -> -1 -> 1, and a new
        // column starts at 1.
        sorts[i] = RSort(col, if (cur != null && cur.col.key == col.key) -cur.dir else 1)
    }

    /** Группировка по дням для компонента i: выбор пользователя или опция таблицы `group_day`. */
    fun dayOn(i: Int, t: RTable): Boolean = byDay[i] ?: RF.opt(t, "group_day")
    fun setDay(i: Int, on: Boolean) {
        byDay[i] = on
    }

    /**
     * Строки таблицы с учётом сортировки [sorts] и вида [byDay]. Результат собирается один раз
     * на сочетание и кэшируется. При сортировке по месту ключ включает число разрезолвленных
     * мест, иначе опоздавшая геолокация не пересортировала бы таблицу.
     */
    fun lines(i: Int, t: RTable): List<RLine> {
        val col = sorts[i]?.col
        val day = byDay[i]
        val sorted = col?.fmt == RF.PLACE
        // The key changes whenever any input to the table changes; for example
        // "3:0:place:1:null:12" means result 3, component 0, sorted by place ascending, and 12
        // resolved places. A new place bumps geo.size, so the old entry is bypassed.
        val key = "$resultSeq:$i:${col?.key}:${sorts[i]?.dir}:$day:${if (sorted) geo.size else -1}"
        return linesCache.getOrPut(key) {
            // geo is copied so a cached list is not affected by places resolved later.
            RF.tableLines(t, sorts[i], if (sorted) geo.toMap() else null, day)
        }
    }

    /** Ставит место в очередь разрезолва, если его ещё нет в [geo]. */
    fun wantPlace(key: String) {
        if (geoOff || !geocoding || geo.containsKey(key)) return
        geoWanted.add(key)
        // Only one pump runs at a time; a finished pump is restarted by the next request.
        if (geoJob?.isActive != true) geoJob = viewModelScope.launch { pumpGeo() }
    }

    /** Убирает место из очереди, не трогая остальные. */
    fun dropPlace(key: String) {
        geoWanted.remove(key)
    }

    private suspend fun pumpGeo() {
        while (!geoOff) {
            // LinkedHashSet keeps insertion order, so places are resolved first-in first-out; an
            // empty queue ends the pump.
            val key = geoWanted.firstOrNull() ?: return
            geoWanted.remove(key)
            if (geo.containsKey(key)) continue  // уже разрезолвлено
            val parts = key.split(',')
            // Keys that are not "lat,lon" are skipped without a pause.
            val lat = parts.getOrNull(0)?.toDoubleOrNull() ?: continue
            val lon = parts.getOrNull(1)?.toDoubleOrNull() ?: continue
            try {
                val place = api.reverseLabel(lat, lon)
                when {
                    place.second -> {
                        // сервер сообщил, что геокодинг недоступен: больше не просим
                        geoOff = true
                        return
                    }
                    // Caching "" keeps a place without an address from being requested again.
                    place.first == null -> geo[key] = ""  // адреса нет: запоминаем пустое место
                    else -> geo[key] = place.first!!
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiUnauthorized) {
                // сессия недействительна: останавливаем очередь
                geoOff = true
                return
            } catch (e: ApiSuspended) {
                geoOff = true
                return
            } catch (e: ApiError) {
                // Any other ApiError is not cached, so wantPlace can queue the same key again.
                if (e.status == 429) {
                    geoOff = true
                    return
                }
                // разовый промах: место не кэшируем, идём дальше
            }
            // The pause follows only a request attempt. Cached or malformed keys move on
            // immediately.
            delay(1100)  // пауза между запросами: не чаще ~1 в секунду
        }
    }

    /** CSV таблицы компонента i с текущей сортировкой и местами. null, когда отчёта нет. */
    fun csvOf(i: Int, t: RTable): ExportFile? {
        val res = result ?: return null
        return ExportFile(
            name = RF.csvFilename(t.key, res.from, res.to),
            mime = "text/csv",
            bytes = RF.csvBytes(t, sorts[i], geo.toMap()),
        )
    }

    /** CSV трека прибора за период построенного отчёта. */
    suspend fun traceCsv(trackerId: Long): ExportFile {
        // Callers get an ApiError rather than null when there is no report.
        val res = result ?: throw ApiError(tr("Отчёт ещё не построен"))
        val data = api.traceCsv(trackerId, res.from, res.to, RF.tzMinutes())
        // from is in seconds; the day is formatted in the device's default time zone, giving e.g.
        // trace_42_yyyyMMdd.csv.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date((res.from * 1000).toLong()))
        return ExportFile("trace_${trackerId}_$day.csv", "text/csv", data)
    }

    /**
     * Задание на печать построенного отчёта: заголовок и ленивая сборка HTML.
     * null, когда отчёт ещё не построен.
     */
    fun printJob(): Pair<String, () -> String>? {
        val res = result ?: return null
        val run = ran
        val tplName = run?.tplName ?: tr("Отчёт")
        val lead = buildList {
            add(tr("Период: с {v} по {v2}", "v" to shortDt((res.from * 1000).toLong()), "v2" to shortDt((res.to * 1000).toLong())))
            val trackers = when {
                run == null -> ""
                run.all -> tr("все ({n})", "n" to run.trackerLabels.size)
                // Up to 8 labels are listed in full; with 11 the first 8 are shown plus "and 3
                // more".
                run.trackerLabels.size <= 8 -> run.trackerLabels.joinToString(", ")
                else -> run.trackerLabels.take(8).joinToString(", ") +
                    tr(" и ещё {v}", "v" to (run.trackerLabels.size - 8))
            }
            // The trackers line is omitted when there is no Ran.
            trackers.ifEmpty { null }?.let { add(tr("Приборы: {it}", "it" to it)) }
            add(tr("Построен {v} · точек {points}", "v" to shortDt(System.currentTimeMillis()), "points" to res.points))
        }
        // Snapshots are taken now so the deferred HTML reflects the state when printing was
        // requested.
        val sorts = sorts.toMap()
        val byDay = byDay.toMap()
        val geo = geo.toMap()
        return tplName to { ReportHtml.build(tplName, lead, res.components, sorts, byDay, geo, res.notes) }
    }
}

/** Short local date and time for the print header, e.g. «05.03.2025 14:07». */
internal fun shortDt(ms: Long): String = I18n.dateTime(ms)
