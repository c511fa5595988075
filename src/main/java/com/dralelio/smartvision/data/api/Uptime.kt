/*
 * Parses an uptime report made of a period, a start time, a bucket width and count, and one
 * UptimeDevice per object in the devices array. Each device pairs per-bucket series with summary
 * figures.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class Uptime(
    val period: String,
    val from: Double,
    val bucketSec: Long,
    val buckets: Int,
    val devices: List<UptimeDevice>,
) {
    companion object {
        /**
         * bucket_sec falls back to 3600 and buckets to 0 when the helpers return null.
         */
        fun from(o: JSONObject) = Uptime(
            period = str(o, "period", "24h"),
            from = dbl(o, "from") ?: 0.0,
            bucketSec = lng(o, "bucket_sec") ?: 3600L,
            buckets = int(o, "buckets") ?: 0,
            devices = objects(arr(o, "devices")).map { d ->
                val cu = arr(d, "catchup")
                // catchup gets one optBoolean entry per element of cu and stays empty when cu is
                // null, so the !! runs only on a non-null cu.
                UptimeDevice(
                    id = lng(d, "id") ?: 0L,
                    name = str(d, "name"),
                    plate = str(d, "plate"),
                    online = doubles(arr(d, "online")),
                    source = strings(arr(d, "source")),
                    catchup = (0 until (cu?.length() ?: 0)).map { cu!!.optBoolean(it) },
                    uptimePct = dbl(d, "uptime_pct"),
                    gaps = int(d, "gaps") ?: 0,
                    maxGapSec = lng(d, "max_gap_sec") ?: 0L,
                    onlineNow = bool(d, "online_now"),
                )
            },
        )
    }
}
