/*
 * Holds a chart's label, downtime and latency lists, built from a JSON object by the companion's
 * parser.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

// ── Графики ────────────────────────────────────────────────────────────

/** Ряды графика: метки, простой и задержка. */
data class ChartSeries(
    val labels: List<String>,
    val downtime: List<Int>,
    val latency: List<Double?>,
) {
    companion object {
        /**
         * Null downtime entries become 0 and fractions truncate toward zero, so 2.9 gives 2;
         * latency entries keep their nulls.
         */
        fun from(o: JSONObject) = ChartSeries(
            labels = strings(o.arr("labels")),
            downtime = doubles(o.arr("downtime")).map { it?.toInt() ?: 0 },
            latency = doubles(o.arr("latency")),
        )
    }
}
