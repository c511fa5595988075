package com.dralelio.smartvision.ui.video

/** Default content type for a camera row: none. */
internal object VideoWallCameraNullKey : (Any?) -> Nothing? {
    /**
     * A null content type puts every camera row in one reuse pool.
     */
    override fun invoke(o: Any?): Nothing? = null
}
