package com.dralelio.smartvision.data.api

import org.json.JSONArray
import org.json.JSONObject

// Plain forms of the Json.kt helpers, as the parsers call them (a file of their own, since they
// share the extensions' JVM signatures).
internal fun objects(a: JSONArray?): List<JSONObject> = a.objects()
internal fun strings(a: JSONArray?): List<String> = a.strings()
internal fun doubles(a: JSONArray?): List<Double?> = a.doubles()
internal fun hasNonNull(o: JSONObject, key: String): Boolean = o.hasNonNull(key)
internal fun str(o: JSONObject, key: String, def: String = ""): String = o.str(key, def)
internal fun strOrNull(o: JSONObject, key: String): String? = o.strOrNull(key)
internal fun dbl(o: JSONObject, key: String): Double? = o.dbl(key)
internal fun int(o: JSONObject, key: String): Int? = o.int(key)
internal fun lng(o: JSONObject, key: String): Long? = o.lng(key)
internal fun bool(o: JSONObject, key: String, def: Boolean = false): Boolean = o.bool(key, def)
internal fun obj(o: JSONObject, key: String): JSONObject? = o.obj(key)
internal fun arr(o: JSONObject, key: String): JSONArray? = o.arr(key)
