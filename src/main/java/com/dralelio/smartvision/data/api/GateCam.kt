/*
 * Builds a gate camera record from one JSON object by reading snake_case keys, so frame_url,
 * stream_url and mp4_url become frame, hls and mp4.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

  /** A camera wired to a gate. */
data class GateCam(
  val id: Long, val cameraId: Long, val name: String, val location: String,
  val direction: String, val directionTitle: String, val relayId: Long?, val isActive: Boolean,
  val frame: String, val hls: String, val mp4: String, val diag: GateCamDiag?,
) {
  companion object {
    /**
     * Ids and counters fall back to 0 when their lookup yields null, while relayId, delivery and
     * avgMs may stay null. isActive passes true as its default, and diag is built only when a diag
     * object is present.
     */
    fun from(o: JSONObject) = GateCam(
      id = o.lng("id") ?: 0, cameraId = o.lng("camera_id") ?: 0, name = o.str("name"),
      location = o.str("location"), direction = o.str("direction"),
      directionTitle = o.str("direction_title"), relayId = o.lng("relay_id"),
      isActive = o.bool("is_active", true),
      frame = o.str("frame_url"), hls = o.str("stream_url"), mp4 = o.str("mp4_url"),
      diag = o.obj("diag")?.let { d -> GateCamDiag(d.int("asked") ?: 0, d.int("got") ?: 0, d.dbl("delivery"),
        d.int("avg_ms"), d.int("plates") ?: 0, d.int("rejected") ?: 0) },
    )
  }
}
