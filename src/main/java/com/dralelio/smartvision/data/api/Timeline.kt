/*
 * Turns a JSON object into a Timeline: each object in spans becomes a Span, each in marks a Mark,
 * and states is read as a list of strings.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/** Лента состояний платформы. */
data class Timeline(
    val from: Double,
    val to: Double,
    val spans: List<Span>,
    val marks: List<Mark>,
    val states: List<String>
) {
    companion object {
        fun from(o: JSONObject) = Timeline(
            from = o.dbl("from") ?: 0.0,
            to = o.dbl("to") ?: 0.0,
            spans = o.arr("spans").objects().map {
                Span(it.str("state"), it.dbl("t0") ?: 0.0, it.dbl("t1") ?: 0.0)
            },
            marks = o.arr("marks").objects().map {
                // A mark with no count is taken as a single occurrence, count 1, while missing
                // numbers elsewhere fall back to 0.0.
                Mark(it.dbl("ts") ?: 0.0, it.str("kind"), it.str("title"), it.int("count") ?: 1)
            },
            states = o.arr("states").strings(),
        )
    }
}
