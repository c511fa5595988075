package com.dralelio.smartvision.ui.geofences

object DefaultItemKey : (Any?) -> Any? {
    /**
     * Gives null for every item, so the lazy list uses position-based keys.
     */
    override fun invoke(index: Any?): Nothing? = null
}
