package com.dralelio.smartvision.ui.reports

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

class ChartScale(val x0: Double, val x1: Double, val lo: Double, val hi: Double, val ticks: List<Double>, val dec: Int) {
    fun fx(t: Double) = (t - x0) / (x1 - x0)
    fun fy(v: Double) = (v - lo) / (hi - lo)
    /** t по доле ширины графика 0..1 */
    fun tAt(frac: Double) = x0 + (x1 - x0) * frac

    companion object {
        /** «Красивый» шаг сетки по осям: 1·2·2.5·5·10 × 10^n. */
        fun niceStep(range: Double, ticks: Int = 4): Double {
            val r = if (range > 0) range else 1.0
            val raw = r / ticks
            val mag = 10.0.pow(floor(log10(raw)))
            val n = raw / mag
            return (when {
                n <= 1 -> 1.0
                n <= 2 -> 2.0
                n <= 2.5 -> 2.5
                n <= 5 -> 5.0
                else -> 10.0
            }) * mag
        }

        /** Масштаб по всем сериям и точкам: оси X = время, Y = значения.
         *  Деления ровные. Нижняя граница оси Y берётся по фактическим значениям, а не от нуля.
         *  Если все значения равны, с обеих сторон добавляется отступ
         *  (10% от значения, но не меньше 1). */
        fun of(sets: List<RSeries>): ChartScale {
            var minT = Double.POSITIVE_INFINITY; var maxT = Double.NEGATIVE_INFINITY
            var vMin = Double.POSITIVE_INFINITY; var vMax = Double.NEGATIVE_INFINITY
            for (s in sets) for (p in s.points) {
                val (t, v) = p
                if (t < minT) minT = t
                if (t > maxT) maxT = t
                if (v != null) { if (v < vMin) vMin = v; if (v > vMax) vMax = v }
            }
            // No points at all leave the bounds infinite; fall back to 0..1.
            if (minT > maxT) { minT = 0.0; maxT = 1.0 }
            // A single timestamp gets width 1, so fx never divides by zero.
            if (maxT <= minT) { maxT = minT + 1 }
            if (vMin > vMax) { vMin = 0.0; vMax = 1.0 }
            // Example: all values 50 give pad 5, axis 45..55; all zero give -1..1.
            if (vMax == vMin) { val pad = max(abs(vMin) * 0.1, 1.0); vMin -= pad; vMax += pad }
            // Example: range 10 gives raw 2.5, mag 1, step 2.5.
            val step = niceStep(vMax - vMin)
            val floor = floor(vMin / step) * step        // нижняя граница по данным, не 0
            val ceil = ceil(vMax / step) * step
            val hi = if (ceil <= floor) floor + step else ceil
            val ticks = mutableListOf<Double>()
            var y = floor
            // The tolerance keeps the top tick despite accumulated rounding; at most 12 ticks.
            while (y <= hi + step * 1e-6 && ticks.size < 12) { ticks.add(y); y += step }
            // As many decimals as the step itself needs: 2.5 takes one, 0.25 two, 0.025 three.
            val dec = (0..6).firstOrNull { d -> (step * 10.0.pow(d)).let { abs(it - Math.round(it)) < 1e-6 * it } } ?: 6
            return ChartScale(minT, maxT, floor, hi, ticks, dec)
        }

        /** Ближайшая по t точка серии (бинарный поиск). */
        fun nearest(s: RSeries, t: Double): Pair<Double, Double?>? {
            val pts = s.points
            if (pts.isEmpty()) return null
            var lo = 0; var hi = pts.size - 1
            // Assumes points sorted by t; lo ends at the first point with t >= target, or the last
            // one.
            while (lo < hi) { val m = (lo + hi) / 2; if (pts[m].first < t) lo = m + 1 else hi = m }
            // On equal distance the earlier point wins.
            val best = if (lo > 0 && abs(pts[lo - 1].first - t) <= abs(pts[lo].first - t)) lo - 1 else lo
            return pts[best]
        }
    }
}
