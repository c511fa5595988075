/*
 * Extension helpers that read fields of org.json objects and arrays into Kotlin values, giving
 * null, an empty collection or a default instead of throwing when a key is missing, JSON null or
 * of an unexpected type. Most object readers first check hasNonNull, then use org.json's opt
 * lookups. Numeric readers go through dbl, so int and lng share its string parsing and NaN
 * rejection. Array helpers accept a null receiver and skip or blank out elements that don't fit.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONArray
import org.json.JSONObject

// Обёртки над org.json.
// Подход: никогда не падаем на неожиданном типе — недостающее/null/криво-типизированное
// просто не попадает в модель.

internal fun JSONObject.hasNonNull(key: String): Boolean = has(key) && !isNull(key)

/**
 * hasNonNull filters out JSON null first, so it falls back to def.
 */
internal fun JSONObject.str(key: String, def: String = ""): String =
    if (hasNonNull(key)) optString(key, def) else def

/**
 * An empty string counts as absent, so "" and a missing key both give null.
 */
internal fun JSONObject.strOrNull(key: String): String? =
    if (hasNonNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

/**
 * Strings are parsed with a comma accepted as the decimal separator, so "3,5" gives 3.5; NaN,
 * booleans and other types give null.
 */
internal fun JSONObject.dbl(key: String): Double? {
    if (!hasNonNull(key)) return null
    val v = opt(key)
    val d = when (v) {
        is Number -> v.toDouble()
        is String -> v.replace(',', '.').toDoubleOrNull()
        else -> null
    }
    return d?.takeIf { !it.isNaN() }
}

/**
 * Truncates toward zero, so "2,9" gives 2; out-of-range values clamp, as Kotlin's toInt does.
 */
internal fun JSONObject.int(key: String): Int? = dbl(key)?.toInt()
internal fun JSONObject.lng(key: String): Long? = dbl(key)?.toLong()

/**
 * A number is true when nonzero after truncation to Int, so 0.5 reads as false; strings match
 * "true", "1" or "yes" in any case.
 */
internal fun JSONObject.bool(key: String, def: Boolean = false): Boolean {
    if (!hasNonNull(key)) return def
    return when (val v = opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.lowercase() in setOf("true", "1", "yes")
        else -> def
    }
}

/**
 * A present but unrecognised value gives false, not null.
 */
internal fun JSONObject.boolOrNull(key: String): Boolean? =
    if (hasNonNull(key)) bool(key) else null

internal fun JSONObject.obj(key: String): JSONObject? =
    if (hasNonNull(key)) optJSONObject(key) else null

internal fun JSONObject.arr(key: String): JSONArray? =
    if (hasNonNull(key)) optJSONArray(key) else null

/**
 * Non-object elements are dropped, so the result can be shorter than the array.
 */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    val out = ArrayList<JSONObject>()
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
    return out
}

internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    // JSON null becomes "", keeping indices aligned with the array.
    return (0 until length()).map { if (isNull(it)) "" else optString(it) }
}

internal fun JSONArray?.doubles(): List<Double?> {
    if (this == null) return emptyList()
    return (0 until length()).map {
        // One entry per index; numeric strings are not parsed here, unlike dbl, and give null.
        if (isNull(it)) null else (opt(it) as? Number)?.toDouble()
    }
}

/**
 * Non-numbers are skipped, so positions are not preserved.
 */
internal fun JSONArray?.longs(): List<Long> {
    if (this == null) return emptyList()
    val out = ArrayList<Long>()
    for (i in 0 until length()) {
        (opt(i) as? Number)?.toLong()?.let { out.add(it) }
    }
    return out
}

/**
 * Null or missing values become "" through str.
 */
internal fun JSONObject.strMap(key: String): Map<String, String> {
    val o = obj(key) ?: return emptyMap()
    val out = LinkedHashMap<String, String>()
    val keys = o.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        out[k] = o.str(k)
    }
    return out
}

/**
 * Entries that are not arrays of at least two items are skipped; extra items are ignored.
 */
internal fun JSONArray?.pairs(): List<Pair<String, String>> {
    if (this == null) return emptyList()
    val out = ArrayList<Pair<String, String>>()
    for (i in 0 until length()) {
        val a = optJSONArray(i) ?: continue
        if (a.length() >= 2) out.add(a.optString(0) to a.optString(1))
    }
    return out
}

// «alarms» в ответе может быть массивом строк, строкой, разделённой запятыми, или
// отсутствовать — нормализуем в плоский список.
internal fun JSONObject.alarmList(key: String = "alarms"): List<String> {
    if (!hasNonNull(key)) return emptyList()
    val v = opt(key)
    // Blank entries, including ones from JSON null, are dropped.
    return when (v) {
        is JSONArray -> v.strings().filter { it.isNotBlank() }
        is String -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        else -> emptyList()
    }
}
