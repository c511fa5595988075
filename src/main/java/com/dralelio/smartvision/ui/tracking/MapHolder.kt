package com.dralelio.smartvision.ui.tracking

import java.util.HashMap

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** MapView с её polyline и маркерами по id; centeredOnce — карта уже была отцентрирована. */
private class MapHolder {
    var view: MapView? = null
    var polyline: Polyline? = null
    /**
     * Keyed by id; putting an existing id replaces its marker entry.
     */
    val markers = HashMap<Long, Marker>()
    var centeredOnce = false
}
