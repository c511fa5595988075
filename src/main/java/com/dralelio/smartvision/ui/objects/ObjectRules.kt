/*
 * Pure rules for choosing a video source, mapping chart period keys to labels, hours and seconds
 * per pixel, finding the nearest sample time, and naming a compass point. Source values round-trip
 * as strings through key and parse. startSource keeps a pending source only while it still
 * applies, and otherwise falls back to autoSource.
 */
package com.dralelio.smartvision.ui.objects

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import kotlin.math.max

/** Чистые правила/helpers (компас, периоды). */
object ObjectRules {
    // Источник видео: либо камера (cameraId), либо канал трекера (channel).
    sealed interface Source {
        /**
         * Format matches parse: Cam(5) becomes cam:5, and Channel(2) becomes ch:2.
         */
        fun key(): String = when (this) {
            is Cam -> "cam:$id"; is Channel -> "ch:$ch"
        }

        data class Cam(val id: Long) : Source
        data class Channel(val ch: Int) : Source

        companion object {
            fun parse(s: String?): Source? {
                if (s.isNullOrBlank()) return null
                // limit = 2 keeps everything after the first colon, so cam:1:2 yields 1:2, which
                // fails number parsing and returns null.
                val parts = s.split(":", limit = 2)
                if (parts.size != 2) return null
                return when (parts[0]) {
                    "cam" -> parts[1].toLongOrNull()?.let { Cam(it) }
                    "ch" -> parts[1].toIntOrNull()?.let { Channel(it) }
                    else -> null
                }
            }
        }
    }

    fun autoSource(cameraIds: List<Long>, trackerHasVideo: Boolean, trackerOnline: Boolean): Source? {
        if (cameraIds.isNotEmpty()) return Source.Cam(cameraIds.first())
        if (trackerHasVideo && trackerOnline) return Source.Channel(1)
        return null
    }

    /** Старт видео: предпочесть pending, если он ещё применим; иначе автоподбор. */
    fun startSource(pending: Source?, cameraIds: List<Long>, trackerHasVideo: Boolean, trackerOnline: Boolean, channels: Int): Source? {
        // With channels 0 the range 1..0 is empty, so every pending channel falls through to
        // autoSource.
        when (pending) {
            is Source.Cam -> if (cameraIds.contains(pending.id)) return pending
            is Source.Channel -> if (trackerHasVideo && trackerOnline && pending.ch in 1..channels) return pending
            null -> Unit
        }
        return autoSource(cameraIds, trackerHasVideo, trackerOnline)
    }

    fun canChannel(hasVideo: Boolean, online: Boolean): Boolean = hasVideo && online

    fun periodTitle(p: String): String = when (p) {
        "1h" -> tr("1 ч")
        "6h" -> tr("6 ч")
        "24h" -> tr("24 ч")
        "7d" -> tr("7 дн")
        else -> p
    }

    /**
     * Any other key, including 24h, counts as 24 hours.
     */
    fun periodHours(p: String): Int = when (p) {
        "1h" -> 1
        "6h" -> 6
        "7d" -> 168
        else -> 24
    }

    /**
     * Example: 6h over 360 dp gives 21600 / 360 = 60. 1h over 5000 dp gives 0.72, which is raised
     * to 1, and widths under 1 dp count as 1.
     */
    fun secPerPx(periodKey: String, widthDp: Float): Int =
        max(1, ((periodHours(periodKey) * 3600f) / widthDp.coerceAtLeast(1f)).toInt())

    fun nearestIndex(times: List<Double>, t: Double): Int {
        if (times.isEmpty()) return -1
        var lo = 0; var hi = times.size - 1
        // Assuming times ascend, this finds the first index not below t. If t lies past the end,
        // lo stays on the last index.
        while (lo < hi) { val mid = (lo + hi) / 2; if (times[mid] < t) lo = mid + 1 else hi = mid }
        // Ties go to the earlier sample: [0, 10, 20] with t = 15 returns 1.
        if (lo > 0 && Math.abs(times[lo - 1] - t) <= Math.abs(times[lo] - t)) return lo - 1
        return lo
    }

    fun compass(deg: Double): String {
        val a = listOf(
            trp("румб", "С"), trp("румб", "СВ"), trp("румб", "В"), trp("румб", "ЮВ"),
            trp("румб", "Ю"), trp("румб", "ЮЗ"), trp("румб", "З"), trp("румб", "СЗ"),
        )
        // -30 becomes 330, and 330 / 45 + 0.5 = 7.83 picks index 7. 350 gives 8.28, which % 8
        // wraps to index 0.
        val d = ((deg % 360) + 360) % 360
        return a[((d / 45.0) + 0.5).toInt() % 8]
    }

    /** «Нет связи» — есть камеры, но ни одна не в сети. */
    fun camerasBad(total: Int, up: Int): Boolean = total > 0 && up == 0

    /** Telemetry extras the generic key/value rows leave out: the connectors list has rows of its own. */
    fun noiseExtra(key: String): Boolean = key == "adda_connectors"
}
