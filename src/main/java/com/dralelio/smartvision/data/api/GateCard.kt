/*
 * Parses a gate card JSON object into its row, camera, relay and event lists, handing each element
 * to its own type's from factory.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONArray
import org.json.JSONObject

/** A gate card: its row, the cameras and relays wired to it, and its events. */
data class GateCard(
  val row: GateRow, val cameras: List<GateCam>, val relays: List<GateRelay>,
  val events: List<GateEvent>, val hookUrl: String,
  val modes: List<Pair<String, String>>, val relayKinds: List<Pair<String, String>>,
) {
  companion object {
    fun from(o: JSONObject): GateCard {
      // Maps each object in the array to a value-to-title pair. It serves both modes and
      // relay_kinds.
      fun choices(a: JSONArray?) = a.objects().map { it.str("value") to it.str("title") }
      // When row is missing, an empty JSONObject is passed instead, so GateRow.from always
      // receives a non-null object.
      return GateCard(
        row = GateRow.from(o.obj("row") ?: JSONObject()),
        cameras = o.arr("cameras").objects().map { GateCam.from(it) },
        relays = o.arr("relays").objects().map { GateRelay.from(it) },
        events = o.arr("events").objects().map { GateEvent.from(it) },
        hookUrl = o.str("hook_url"),
        modes = choices(o.arr("modes")), relayKinds = choices(o.arr("relay_kinds")),
      )
    }
  }
}
