/*
 * Client-side zone geometry: validate checks a zone's kind, point count, coordinates and radius or
 * width, and returns the first failing message or null. areaM2 and perimeterM first check
 * complete, so a zone with too few points or an unknown kind measures 0. Polygon area flattens
 * points to local metres, scaling longitude by the cosine of the mean latitude, then applies the
 * shoelace sum. Perimeter adds great-circle segment lengths. fmtArea and fmtDist turn these
 * numbers into localized text, and offset uses the same flat scaling in reverse to step away from
 * a point.
 */
package com.dralelio.smartvision.ui.geofences

import com.dralelio.smartvision.data.api.LatLon
import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.i18n.tr
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Клиентская геометрия зон: площадь, периметр, проверка и форматирование.
 * Площадь — локальные метры через экваториальную проекцию (lon·cos(lat)).
 */
object GeoMath {
    const val CIRCLE = "circle"
    const val LINE = "line"
    const val POLYGON = "polygon"
    const val MAX_POINTS = 500
    const val EARTH_R = 6371008.8                       // радиус Земли, м
    val DEG_M = EARTH_R * Math.PI / 180.0               // метров на градус широты ≈ 111 195.08

    /**
     * An unknown kind gets Int.MAX_VALUE, so complete is false for any list and area and perimeter
     * stay 0.
     */
    fun minPoints(kind: String): Int = when (kind) {
        "circle" -> 1
        "polygon" -> 3
        "line" -> 2
        else -> Int.MAX_VALUE
    }

    fun complete(kind: String, pts: List<LatLon>): Boolean = pts.size >= minPoints(kind)

    /** Расстояние между двумя WGS-84 точками по большому кругу (м). */
    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dp = p2 - p1
        val dl = Math.toRadians(lon2 - lon1)
        val h = sin(dp / 2) * sin(dp / 2) +
            cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        // Clamping to 1 keeps asin defined when rounding pushes sqrt(h) slightly above 1 for
        // nearly antipodal points.
        return 2 * EARTH_R * asin(min(1.0, sqrt(h)))
    }

    fun areaM2(
        kind: String,
        pts: List<LatLon>,
        radiusM: Double,
    ): Double {
        if (!complete(kind, pts)) return 0.0
        return when (kind) {
            "circle" -> PI * radiusM * radiusM
            "polygon" -> {
                // Longitude degrees shrink with cos(latitude). At a mean latitude of 60, k is
                // about 55597.5 metres per degree of longitude, while latitude keeps DEG_M.
                val lat0 = pts.sumOf { it.lat } / pts.size
                val k = DEG_M * cos(Math.toRadians(lat0))
                val p = pts.map { it.lon * k to it.lat * DEG_M }   // (x,y) м
                var a = 0.0
                for (i in p.indices) {
                    val (xi, yi) = p[i]
                    // For i = 0 the previous vertex is the last one, which closes the ring. abs
                    // below drops the orientation sign, so clockwise and counter-clockwise input
                    // give the same area.
                    val (xj, yj) = p[if (i == 0) p.size - 1 else i - 1]
                    a += xj * yi - xi * yj                         // shoelace
                }
                abs(a) / 2
            }
            else -> 0.0
        }
    }

    fun perimeterM(
        kind: String,
        pts: List<LatLon>,
        radiusM: Double,
    ): Double {
        if (!complete(kind, pts)) return 0.0
        if (kind == "circle") return 2 * PI * radiusM
        var p = 0.0
        // A line sums n-1 segments. For a polygon, the next line adds the closing edge from the
        // last point back to the first.
        for (i in 0 until pts.size - 1) p += haversineM(pts[i].lat, pts[i].lon, pts[i + 1].lat, pts[i + 1].lon)
        if (kind == "polygon") p += haversineM(pts.last().lat, pts.last().lon, pts[0].lat, pts[0].lon)
        return p
    }

    fun fmtArea(m2: Double): String = when {
        // Non-positive values format as an empty string. For example, 25000 m² is below 1e6 but at
        // least 1e4, so it shows as 2.50 hectares with I18n.decimal as the separator.
        m2 <= 0 -> ""
        m2 >= 1e6 -> tr("{v} км²", "v" to two(m2 / 1e6))
        m2 >= 1e4 -> tr("{v} га", "v" to two(m2 / 1e4))
        else -> tr("{v} м²", "v" to Math.round(m2))
    }

    fun fmtDist(m: Double): String = when {
        m <= 0 -> ""
        m >= 1000 -> tr("{v} км", "v" to two(m / 1000))
        else -> tr("{v} м", "v" to Math.round(m))
    }

    /** Два знака после запятой с десятичным разделителем из `I18n.decimal`. */
    private fun two(v: Double): String = "%.2f".format(Locale.US, v).replace('.', I18n.decimal)

    /** Проверка зоны. Возвращает сообщение для пользователя; null — зона валидна. */
    fun validate(kind: String, pts: List<LatLon>, radiusM: Double, widthM: Double): String? {
        // Checks run in a fixed order, and only the first failure is reported.
        if (kind !in setOf("polygon", "line", "circle")) return tr("Неизвестный тип зоны")
        if (pts.size < minPoints(kind)) {
            val n = minPoints(kind)
            return when (kind) {
                "polygon" -> tr("Нужно минимум {n} вершины", "n" to n)   // 3 вершины
                "line" -> tr("Нужно минимум {n} точки", "n" to n)          // 2 точки
                else -> tr("Нужно минимум {n} точка", "n" to n)           // 1 точка
            }
        }
        if (pts.size > MAX_POINTS) return tr("Слишком много точек (максимум {n})", "n" to MAX_POINTS)
        // Координаты вне диапазона или NaN.
        if (pts.any {
                it.lat !in -90.0..90.0 || it.lon !in -180.0..180.0 ||
                    it.lat.isNaN() || it.lon.isNaN()
            }
        ) {
            return tr("Координаты вне допустимого диапазона")
        }
        // widthM is only checked for lines and radiusM only for circles; for other kinds these
        // values are ignored.
        if (kind == "circle" && !(radiusM > 0 && radiusM <= 5e5)) return tr("Радиус должен быть от 1 м до 500 км")
        if (kind == "line" && !(widthM > 0 && widthM <= 1e5)) return tr("Ширина коридора должна быть от 1 м до 100 км")
        return null
    }

    /** Точка на плоскости от центра на distM по курсу bearingDeg (0=север, 90=восток). */
    fun offset(
        c: LatLon,
        distM: Double,
        bearingDeg: Double,
    ): LatLon {
        val rad = Math.toRadians(bearingDeg)
        val dLat = distM * cos(rad) / DEG_M
        // Example: 1000 m at bearing 90 from latitude 60 gives dLon ≈ 1000 / (111195.08 · 0.5) ≈
        // 0.018°. The lower bound on the divisor prevents division by zero at the poles, where cos
        // reaches 0.
        val dLon = distM * sin(rad) / (DEG_M * cos(Math.toRadians(c.lat)).coerceAtLeast(1e-9))
        return LatLon(c.lat + dLat, c.lon + dLon)
    }
}
