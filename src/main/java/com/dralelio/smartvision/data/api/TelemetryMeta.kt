package com.dralelio.smartvision.data.api

import org.json.JSONObject

// ===== Метаданные телеметрии ==========================

/** Карта телеметрии: [groups] — порядок секций (пары key→title);
 *  [labels] — подписи состояний по ключу; [bits] — имена бит по ключу (null, если имя не задано). */
data class TelemetryMeta(
  val groups: List<Pair<String, String>>,
  val labels: Map<String, List<String>>,
  val bits: Map<String, List<String?>>,
) {
  companion object {
    /**
     * Null bit entries stay null rather than being dropped, so later names keep their positions; a
     * key whose value isn't an array gets an empty list.
     */
    fun from(o: JSONObject) = TelemetryMeta(
      groups = o.arr("groups").pairs(),
      labels = o.obj("labels")?.let { lo ->
        lo.keys().asSequence().associateWith { lo.optJSONArray(it).strings() }
      } ?: emptyMap(),
      bits = o.obj("bits")?.let { bo ->
        bo.keys().asSequence().associateWith { k ->
          val a = bo.optJSONArray(k)
          (0 until (a?.length() ?: 0)).map { a!!.optString(it).takeIf { _ -> !a.isNull(it) } }
        }
      } ?: emptyMap(),
    )
  }
}
