/*
 * Small osmdroid helpers for geofence maps: hex color parsing with a fallback, LatLon to GeoPoint
 * conversion, a shape's bounding box, and fitting the map to a box that zoneBounds may return as
 * null.
 */
package com.dralelio.smartvision.ui.geofences

import android.graphics.Color

import com.dralelio.smartvision.data.api.LatLon

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

// ---- osmdroid helpers ---------------------------------------------------

fun zoneColor(hex: String, fallback: Int): Int =
    runCatching { Color.parseColor(hex) }.getOrDefault(fallback)

fun LatLon.geo() = GeoPoint(lat, lon)

/**
 * Box arguments run north, east, south, west. A circle mirrors its north and east radius offsets
 * around the centre; a single point gets fixed padding of 0.002 latitude and 0.003 longitude.
 */
fun zoneBounds(kind: String, pts: List<LatLon>, radiusM: Double): BoundingBox? = when {
    pts.isEmpty() -> null
    kind == "circle" -> {
        val c = pts[0]
        val n = GeoMath.offset(c, radiusM, 0.0)
        val e = GeoMath.offset(c, radiusM, 90.0)
        BoundingBox(c.lat + (n.lat - c.lat), c.lon + (e.lon - c.lon),
            c.lat - (n.lat - c.lat), c.lon - (e.lon - c.lon))
    }
    pts.size == 1 -> BoundingBox(pts[0].lat + 0.002, pts[0].lon + 0.003, pts[0].lat - 0.002, pts[0].lon - 0.003)
    else -> BoundingBox(pts.maxOf { it.lat }, pts.maxOf { it.lon }, pts.minOf { it.lat }, pts.minOf { it.lon })
}

/**
 * Grows the box by 1.35 for a margin and zooms on a posted runnable; zoom errors are ignored and
 * the result is capped at maxZoom.
 */
fun MapView.fitBox(box: BoundingBox?, maxZoom: Double = 17.0) {
    box ?: return
    val b = box.increaseByScale(1.35f)
    post {
        try { zoomToBoundingBox(b, false) } catch (_: Throwable) {}
        if (zoomLevelDouble > maxZoom) controller.setZoom(maxZoom)
    }
}
