package com.dralelio.smartvision.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Открыть URL во внешнем приложении. Нет приложения-обработчика — короткое уведомление,
 *  а не исключение. */
fun openUrl(ctx: Context, url: String) {
    try {
        // NEW_TASK lets a non-Activity context start the activity.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
        Toasts.error(tr("Нет приложения, чтобы открыть ссылку"))
    }
}

/** Записать байты в выбранный через SAF URI. */
suspend fun saveBytes(ctx: Context, uri: Uri, bytes: ByteArray) {
    withContext(Dispatchers.IO) {
        // "wt" truncates, so a shorter file leaves no tail of earlier content.
        ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
            ?: throw IOException(tr("Не удалось открыть файл для записи"))
    }
}

/**
 * Прочитать выбранный пользователем файл в память: байты + отображаемое имя + MIME.
 * Слишком большой файл отклоняется по SIZE ещё до чтения, а при чтении —
 * как только прочитано больше maxBytes.
 */
suspend fun readPicked(ctx: Context, uri: Uri, maxBytes: Int): PickedFile = withContext(Dispatchers.IO) {
    val resolver = ctx.contentResolver
    var name = "file"
    var size = -1L
    resolver.query(uri, null, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            val iName = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val iSize = c.getColumnIndex(OpenableColumns.SIZE)
            if (iName >= 0) c.getString(iName)?.let { name = it }
            if (iSize >= 0 && !c.isNull(iSize)) size = c.getLong(iSize)
        }
    }
    // size stays -1 when the provider gives no SIZE, so only the streaming check applies then.
    if (size > maxBytes) {
        // Integer division: a maxBytes of 10485760 shows 10, and a limit below 1 MiB shows 0.
        throw IOException(tr("Файл больше {n} МБ", "n" to maxBytes / (1024 * 1024)))
    }
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        var n: Int
        // read() returns -1 only at end of stream; a 0-byte read keeps looping.
        while (input.read(buf).also { n = it } >= 0) {
            out.write(buf, 0, n)
            // Checked after each chunk, so up to maxBytes plus one 64 KiB buffer is held before
            // rejecting. This also catches providers that report no SIZE or a wrong one.
            if (out.size() > maxBytes) {
                throw IOException(tr("Файл больше {n} МБ", "n" to maxBytes / (1024 * 1024)))
            }
        }
        out.toByteArray()
    } ?: throw IOException(tr("Не удалось прочитать файл"))
    PickedFile(bytes, name, resolver.getType(uri) ?: "application/octet-stream")
}

/** Человеческая метка возраста данных по age_sec (нет данных → «нет данных»). */
fun ageLabel(ageSec: Double?): String {
    if (ageSec == null) return tr("нет данных")
    // Negative ages clamp to 0. For example, 7200.9 becomes 7200 and shows "2 ч".
    val s = ageSec.toLong().coerceAtLeast(0)
    return when {
        s < 60 -> tr("{n} с назад", "n" to s)
        s < 3600 -> tr("{n} мин назад", "n" to s / 60)
        s < 86400 -> tr("{n} ч назад", "n" to s / 3600)
        else -> tr("{n} сут назад", "n" to s / 86400)
    }
}

/** Число с десятичным разделителем текущей локали. */
fun num(v: Double?, digits: Int = 1): String {
    if (v == null) return tr("н/д")
    val s = if (digits == 0) Math.round(v).toString()
            else String.format(Locale.US, "%.${digits}f", v)
    return s.replace('.', I18n.decimal)
}

/** epoch-сек → время в локальной зоне. */
fun hhmm(epochSec: Double): String = I18n.time((epochSec * 1000).toLong())
/** epoch-сек → дата и время в локальной зоне. */
fun ddMMhhmm(epochSec: Double): String = I18n.dmTime((epochSec * 1000).toLong())

/** Время события ворот (эпоха сек) в локальной зоне устройства — полно с датой.
 *  fallback — строка для отсутствующего/нулевого. */
fun gateTime(ts: Double?, fallback: String): String {
    if (ts == null || ts <= 0) return fallback
    return I18n.dmTime((ts * 1000).toLong(), true)
}

/** Компактное время для журнала ворот: только время, если сегодня, иначе дата и время. */
fun gateTimeShort(ts: Double?, fallback: String, nowMs: Long = System.currentTimeMillis()): String {
    if (ts == null || ts <= 0) return fallback
    val then = java.util.Calendar.getInstance().apply { timeInMillis = (ts * 1000).toLong() }
    val now = java.util.Calendar.getInstance().apply { timeInMillis = nowMs }
    // Both calendars use the device's default zone, so "today" means the local calendar day.
    val sameDay = then.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) &&
        then.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR)
    return if (sameDay) I18n.time(then.timeInMillis, true) else I18n.dmTime(then.timeInMillis)
}

/** Момент события (эпоха сек): время в пределах суток назад, дальше дата. */
fun gateWhen(ts: Double?, fallback: String, nowSec: Double = System.currentTimeMillis() / 1000.0): String {
    if (ts == null || ts <= 0) return fallback
    val epochMs = (ts * 1000).toLong()
    // Exactly 86400 seconds ago still shows the time only.
    return if (nowSec - ts > 86400) {
        I18n.dm(epochMs)
    } else {
        I18n.time(epochMs, true)
    }
}

/** ISO-строка бэкенда → дата и время в локальной зоне устройства.
 *  Если разобрать не вышло — исходная строка. */
fun isoLocal(iso: String?): String {
    if (iso.isNullOrBlank()) return tr("н/д")
    return runCatching {
        I18n.dateTime(OffsetDateTime.parse(iso).toInstant().toEpochMilli())
    }.getOrDefault(iso)
}

/** Дата «ГГГГ-ММ-ДД» в начале строки → «ДД.ММ.ГГГГ» (EN: «ДД/ММ/ГГГГ»).
 *  Пустая строка → empty; непустая строка вне формата возвращается как есть. */
fun dateRu(iso: String?, empty: String = ""): String {
    val s = iso?.trim() ?: ""
    if (s.length < 10) return if (s.isEmpty()) empty else s
    // Anchored at index 0, so trailing text such as a time part is ignored.
    val m = Regex("""(\d{4})-(\d{2})-(\d{2})""").matchAt(s, 0) ?: return s
    val (y, mo, d) = m.destructured
    val sep = if (I18n.isEn) "/" else "."
    return "$d$sep$mo$sep$y"
}
