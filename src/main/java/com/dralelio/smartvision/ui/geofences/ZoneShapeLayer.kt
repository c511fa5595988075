/*
 * Draws one zone at a time on a MapView as circle, corridor or polygon overlays, tracking only the
 * overlays it added. Each show call clears the previous shape first. A corridor is a translucent
 * ribbon whose width is converted from metres to pixels on every zoom, plus a thin centre line.
 * The constructor registers the zoom listener, so dispose must be called to remove it.
 */
package com.dralelio.smartvision.ui.geofences

import android.content.Context
import android.graphics.Paint

import com.dralelio.smartvision.data.api.LatLon

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/** Zones read as a premium geofence: translucent fill over an opaque stroke. */
class ZoneShapeLayer(private val mv: MapView, private val ctx: Context) {
    private val overlays = mutableListOf<Overlay>()
    /**
     * The ribbon whose width follows zoom; null when no line zone is shown, making refreshCorridor
     * a no-op.
     */
    private var corridor: Polyline? = null
    private var corridorLat = 0.0
    private var corridorWidthM = 0.0
    private val zoomWatch = object : MapListener {
        override fun onZoom(event: ZoomEvent?): Boolean { refreshCorridor(); return false }
        override fun onScroll(event: ScrollEvent?): Boolean = false
    }

    private val density get() = ctx.resources.displayMetrics.density

    init { mv.addMapListener(zoomWatch) }

    fun clear() {
        overlays.forEach { mv.overlays.remove(it) }
        overlays.clear()
        corridor = null
    }

    fun dispose() {
        clear()
        mv.removeMapListener(zoomWatch)
    }

    fun show(
        kind: String,
        pts: List<LatLon>,
        radiusM: Double,
        widthM: Double,
        colorHex: String,
        fallback: Int,
        faded: Boolean = false,
        title: String? = null,
    ) {
        clear()
        val base = zoneColor(colorHex, fallback)
        // Fill alpha is 0x14 (about 8%) when faded, otherwise 0x2E (about 18%); it replaces base's
        // alpha, so 0xFF3366CC fills as 0x2E3366CC.
        val fillAlpha = if (faded) 0x14000000 else 0x2E000000
        // A faded stroke keeps base's RGB with alpha 0x80, so 0xFF3366CC becomes 0x803366CC.
        val strokeColor = if (faded) (base and 0x00FFFFFF or 0x80000000.toInt()) else base
        val geo = pts.map { it.geo() }
        when (kind) {
            "circle" -> if (geo.isNotEmpty() && radiusM > 0) {
                // Only the first point is used as the centre.
                add(Polygon(mv).apply {
                    points = Polygon.pointsAsCircle(geo[0], radiusM)
                    fillPaint.color = (base and 0x00FFFFFF) or fillAlpha
                    outlinePaint.color = strokeColor
                    outlinePaint.strokeWidth = density * 2f
                    if (title != null) setTitle(title)
                })
            }
            "line" -> if (geo.size > 1) {
                corridorWidthM = widthM
                // Mean latitude, used because the pixel length of a metre depends on latitude.
                corridorLat = pts.sumOf { it.lat } / pts.size
                // corridor ribbon: standard wide line, re-scaled to meters per zoom
                add(Polyline(mv).apply {
                    setPoints(geo)
                    outlinePaint.color = (base and 0x00FFFFFF) or (if (faded) 0x26000000 else 0x40000000)
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                    outlinePaint.strokeJoin = Paint.Join.ROUND
                    if (title != null) setTitle(title)
                    corridor = this
                })
                add(Polyline(mv).apply {
                    setPoints(geo)
                    outlinePaint.color = strokeColor
                    outlinePaint.strokeWidth = density * 2f
                })
                refreshCorridor()
            }
            else -> when {
                // Other kinds are polygons closed by repeating the first point; two points draw a
                // line, fewer draw nothing.
                geo.size > 2 -> add(Polygon(mv).apply {
                    points = geo + geo.first()
                    fillPaint.color = (base and 0x00FFFFFF) or fillAlpha
                    outlinePaint.color = strokeColor
                    outlinePaint.strokeWidth = density * 2f
                    if (title != null) setTitle(title)
                })
                geo.size == 2 -> add(Polyline(mv).apply {
                    setPoints(geo)
                    outlinePaint.color = strokeColor
                    outlinePaint.strokeWidth = density * 2f
                })
            }
        }
        mv.invalidate()
    }

    /**
     * Index 0 draws the zone beneath overlays already on the map.
     */
    private fun add(o: Overlay) { mv.overlays.add(0, o); overlays.add(o) }

    private fun refreshCorridor() {
        val p = corridor ?: return
        // A 100 m corridor becomes the pixel length of 100 m at this latitude and zoom, floored at
        // 3 dp so it stays visible.
        val px = mv.projection.metersToPixels(corridorWidthM.toFloat(), corridorLat, mv.zoomLevelDouble)
        p.outlinePaint.strokeWidth = px.coerceAtLeast(density * 3f)
        mv.invalidate()
    }
}
