package com.dralelio.smartvision.ui.cameras

private object CamerasItemDefaultKey : (Any?) -> Any? {
    /**
     * Gives null for every item, whatever the item is.
     */
    override fun invoke(item: Any?) = null
}
