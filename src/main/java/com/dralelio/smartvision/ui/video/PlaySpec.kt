package com.dralelio.smartvision.ui.video

/** Что проигрывать: URL, HLS или RTSP, и Cookie; key различает транспорт для одного URL. */
data class PlaySpec(val url: String, val isHls: Boolean, val cookie: String) {
    /**
     * For url "a": "hls:a" or "rtsp:a"; cookie doesn't affect the key.
     */
    val key get() = (if (isHls) "hls" else "rtsp") + ":" + url
}
