package com.dralelio.smartvision.ui.geofences

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext

import com.dralelio.smartvision.data.api.LatLon
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.map.dotIcon
import com.dralelio.smartvision.ui.theme.Pano

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * The zone editing map.
 *
 * Tapping the map hands the point to [ZoneDraft.tap]; a vertex is moved by dragging its
 * handle and selected by tapping it; an edge's midpoint handle inserts a point. For a
 * circle, the centre handle moves the circle and the rim handle sets the radius. The
 * shape itself is drawn by [ZoneShapeLayer]; the editing logic lives in [ZoneDraft].
 */
@Composable
fun ZoneEditorMap(
    d: ZoneDraft,
    start: GeoPoint,
    zoom: Double,
    fitOnOpen: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = Pano.colors
    val fallback = colors.accent.toArgb()
    var mapView by remember { mutableStateOf<MapView?>(null) }
    var shapeLayer by remember { mutableStateOf<ZoneShapeLayer?>(null) }
    val handles = remember { mutableListOf<Marker>() }

    PanoMap(
        modifier = modifier,
        center = start,
        zoom = zoom,
        onReady = { map ->
            shapeLayer = ZoneShapeLayer(map, context)
            // Tapping the empty map places the next point (handles sit on top and
            // consume their own taps).
            map.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                    d.tap(LatLon(p.latitude, p.longitude)); return true
                }
                override fun longPressHelper(p: GeoPoint): Boolean = false
            }))
            // Frame an existing shape once when asked; otherwise the caller's viewport stays.
            if (fitOnOpen) {
                map.fitBox(zoneBounds(d.kind, d.points, d.radiusM))
            }
            mapView = map
        },
    )
    DisposableEffect(Unit) { onDispose { shapeLayer?.dispose() } }

    // Reconcile the layer's shape and the draggable handles, keyed on every model change so
    // a moved/selected vertex always redraws the edge.
    val pointsSnapshot = d.points.toList()
    // The copied list is the key, so an in-place change to d.points still restarts this effect.
    LaunchedEffect(mapView, pointsSnapshot, d.kind, d.radiusM, d.widthM,
        d.color, d.selected, colors.isDark) {
        // This runs before the map is ready. It reruns once mapView is set, and onReady assigns
        // shapeLayer before mapView, so the layer exists by then.
        val map = mapView ?: return@LaunchedEffect
        val layer = shapeLayer ?: return@LaunchedEffect
        layer.show(d.kind, pointsSnapshot, d.radiusM, d.widthM, d.color, fallback)
        // Handles are rebuilt on every change, so the previous set must be removed first or they
        // would pile up on the map.
        handles.forEach { map.overlays.remove(it) }
        handles.clear()
        val strong = Color(zoneColor(d.color, fallback))

        if (d.kind == "circle") {
            val c = pointsSnapshot.firstOrNull()
            if (c != null) {
                // Centre handle drags the whole circle.
                marker(map, context, strong, handles, c, 20, strong, draggable = true,
                    onDrag = { p -> layer.show(d.kind, listOf(p.toLatLon()), d.radiusM, d.widthM, d.color, fallback) },
                    onDrop = { p -> d.move(0, p.toLatLon()) })
                // Rim handle sizes the radius.
                if (d.radiusM > 0) {
                    // The rim handle sits due east of the centre, at the radius distance.
                    val rim = GeoMath.offset(c, d.radiusM, 90.0)
                    // On drop the radius is clamped to at least 1 m, so it stays above 0 and the
                    // rim handle keeps being shown.
                    marker(map, context, strong, handles, rim, 16, Color.White, draggable = true,
                        onDrag = { p ->
                            layer.show(d.kind, listOf(c), GeoMath.haversineM(c.lat, c.lon, p.latitude, p.longitude), d.widthM, d.color, fallback)
                        },
                        onDrop = { p -> d.setRadius(GeoMath.haversineM(c.lat, c.lon, p.latitude, p.longitude).coerceAtLeast(1.0)) })
                }
            }
        } else {
            // Edge-midpoint "insert a point" handles. A polygon with at least three points
            // also gets one on its closing edge.
            val edgeCount = (if (d.kind == "polygon" && pointsSnapshot.size > 2) pointsSnapshot.size
                else pointsSnapshot.size - 1).coerceAtLeast(0)
            // With no points edgeCount is 0, and with one point it is 0, so no midpoint handles
            // appear. Only a polygon with three or more points gets a closing edge.
            for (i in 0 until edgeCount) {
                val a = pointsSnapshot[i]
                // For the closing edge of a polygon, i + 1 equals the point count, so the modulo
                // wraps b back to the first point.
                val b = pointsSnapshot[(i + 1) % pointsSnapshot.size]
                // This is a plain average of coordinates, e.g. (10, 20) and (12, 24) give (11,
                // 22).
                val mid = LatLon((a.lat + b.lat) / 2.0, (a.lon + b.lon) / 2.0)
                // Inserting at i + 1 places the new point between a and b. On the closing edge it
                // is appended after the last point, which is still between last and first.
                marker(map, context, strong, handles, mid, 12, strong.copy(alpha = 0.55f), draggable = false,
                    onClick = { d.insert(i + 1, mid) })
            }
            // Vertex handles: a white ring, or a larger solid disc for the selected vertex.
            // Tap to toggle selection; drag to move.
            pointsSnapshot.forEachIndexed { i, p ->
                val isSelected = d.selected == i
                // A drag only previews on a copy of the points; the model changes on drop through
                // d.move.
                marker(map, context, strong, handles, p,
                    size = if (isSelected) 22 else 18,
                    color = if (isSelected) strong else Color.White,
                    draggable = true,
                    onClick = { d.selected = if (isSelected) null else i },
                    onDrag = { moved ->
                        val updated = pointsSnapshot.toMutableList().also { lst -> lst[i] = moved.toLatLon() }
                        layer.show(d.kind, updated, d.radiusM, d.widthM, d.color, fallback)
                    },
                    onDrop = { moved -> d.move(i, moved.toLatLon()) })
            }
        }
        map.invalidate()
    }
}

private fun marker(
    map: MapView,
    context: Context,
    strong: Color,
    list: MutableList<Marker>,
    at: LatLon,
    size: Int,
    color: Color,
    draggable: Boolean,
    onClick: (() -> Unit)? = null,
    onDrag: ((GeoPoint) -> Unit)? = null,
    onDrop: ((GeoPoint) -> Unit)? = null,
): Marker = Marker(map).apply {
    position = at.geo()
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
    // A white handle gets the zone colour as outline, any other handle a white one.
    icon = dotIcon(context, color, sizeDp = size, strokeDp = 3,
        strokeColor = if (color != Color.White) Color.White else strong)
    isDraggable = draggable
    // Returning true consumes the tap so it never reaches the map tap overlay, which would add a
    // point.
    setOnMarkerClickListener { _, _ -> onClick?.invoke(); true }
    if (draggable) {
        setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker) { onDrag?.invoke(marker.position) }
            override fun onMarkerDragStart(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) { onDrop?.invoke(marker.position) }
        })
    }
    map.overlays.add(this)
    // Tracking the marker here lets the next reconcile remove it.
    list.add(this)
}

private fun GeoPoint.toLatLon() = LatLon(latitude, longitude)
