package com.dralelio.smartvision.ui.video

/** Default content type for a recorder row: none. */
internal object VideoWallRecorderNullKey : (Any?) -> Nothing? {
    /**
     * A null content type puts every recorder row in one reuse pool.
     */
    override fun invoke(o: Any?): Nothing? = null
}
