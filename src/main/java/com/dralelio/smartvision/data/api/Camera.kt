/*
 * Builds a camera record from a JSON object, filling absent fields with defaults and deriving
 * player URLs for go2rtc streams keyed by the camera id. Title and ingest type are recomputed from
 * the parsed fields on each access.
 */
package com.dralelio.smartvision.data.api

import com.dralelio.smartvision.i18n.tr
import org.json.JSONObject

data class Camera(
    val id: Long,
    val name: String,
    val location: String,
    val account: String?,
    val rtspUrl: String,
    val healthUrl: String,
    val slaThreshold: Double,
    val isActive: Boolean,
    val ingest: String,
    val mp4: String,
    val hls: String,
    val frame: String,
) {
    /**
     * A blank name falls back to a translated template with the id filled in.
     */
    val title: String
        get() = if (name.isBlank()) tr("Камера {id}", "id" to id) else name

    val isRtmp: Boolean get() = ingest == "rtmp"

    companion object {
        fun from(o: JSONObject): Camera {
            val id = o.lng("id") ?: 0L
            // With id 5, no mp4 key and blank stream_url, mp4 becomes
            // /go2rtc/api/stream.mp4?src=cam5; hls never consults stream_url.
            val streamUrl = o.str("stream_url")
            return Camera(
                id = id,
                name = o.str("name"),
                location = o.str("location"),
                account = o.strOrNull("account"),
                rtspUrl = o.str("rtsp_url"),
                healthUrl = o.str("health_url"),
                slaThreshold = o.dbl("sla_threshold") ?: 99.5,
                isActive = o.bool("is_active", true),
                ingest = o.str("ingest", "direct"),
                // Player URLs: without them, fall back to stream_url,
                // then to go2rtc by id.
                mp4 = o.strOrNull("mp4") ?: streamUrl.ifBlank { "/go2rtc/api/stream.mp4?src=cam$id" },
                hls = o.strOrNull("hls") ?: "/go2rtc/api/stream.m3u8?src=cam$id&video=copy",
                frame = o.str("frame"),
            )
        }
    }
}
