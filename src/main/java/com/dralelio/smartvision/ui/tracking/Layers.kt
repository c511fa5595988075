/*
 * Mutable holder for the tracking map's osmdroid overlays, grouped by kind so each group can be
 * cleared and redrawn separately.
 */
package com.dralelio.smartvision.ui.tracking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.ArrayList
import java.util.HashMap
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

/** Overlays of the tracking map kept together with the map view they belong to. */
internal class Layers {
    var track: Polyline? = null
    /**
     * Keyed by a Long id, so each id maps to at most one marker.
     */
    val markers = HashMap<Long, Marker>()
    val zones: MutableList<Overlay> = ArrayList()
    val pins: MutableList<Overlay> = ArrayList()
    val stations: MutableList<Overlay> = ArrayList()

    var centered = false
    /**
     * Only map is Compose state, so readers recompose when the MapView is attached or cleared;
     * changing other fields triggers nothing.
     */
    var map: MapView? by mutableStateOf(null)
}
