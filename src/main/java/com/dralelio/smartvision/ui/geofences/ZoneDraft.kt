/*
 * Editable zone shape kept in Compose state, so the UI redraws on each change. Editing methods
 * that change points or radius first call remember, which pushes a snapshot of points and radius
 * onto a bounded history that undo pops. Kind, width and color are not in the snapshot, so undo
 * restores only geometry. selected follows the vertex that tap and insert add, and edits that may
 * shift indices clear it.
 */
package com.dralelio.smartvision.ui.geofences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.LatLon

/**
 * Черновик зоны: тип, точки, радиус, ширина и цвет, с историей для undo.
 */
class ZoneDraft(kind: String, points: List<LatLon>, radiusM: Double, widthM: Double, color: String) {
    var kind by mutableStateOf(kind)
        private set
    /**
     * Copied into a state list, so edits don't alter the caller's list and are observed by
     * Compose.
     */
    val points = mutableStateListOf<LatLon>().apply { addAll(points) }
    var radiusM by mutableStateOf(radiusM)
    var widthM by mutableStateOf(widthM)
    var color by mutableStateOf(color)

    /** Индекс выбранной вершины или null. */
    var selected by mutableStateOf<Int?>(null)

    /** Undo: стек снимков (точки + радиус), не больше 100. */
    private val history = ArrayDeque<Pair<List<LatLon>, Double>>()
    var canUndo by mutableStateOf(false)
        private set

    /**
     * Recomputed from kind and points on every read.
     */
    val complete get() = GeoMath.complete(kind, points)

    private fun remember() {
        // toList copies the points, so later edits leave this snapshot unchanged.
        history.addLast(points.toList() to radiusM)
        // The oldest entry is dropped, so at most 100 undo steps are kept.
        if (history.size > 100) history.removeFirst()
        canUndo = true
    }

    fun undo() {
        // With an empty history the call returns and nothing changes.
        val (pts, r) = history.removeLastOrNull() ?: return
        points.clear(); points.addAll(pts); radiusM = r
        selected = null
        canUndo = history.isNotEmpty()
    }

    fun changeKind(k: String) {
        if (k == kind) return
        remember()
        // Several vertices collapse to the plain average of lat and lon, e.g. (0,0) and (2,4)
        // become (1,2).
        if (k == "circle" && points.size > 1) {
            val c = LatLon(points.map { it.lat }.average(), points.map { it.lon }.average())
            points.clear(); points.add(c)
        }
        // Non-positive values get defaults here: radius 100.0 for a circle, width 50.0 for a line.
        if (k == "circle" && radiusM <= 0) radiusM = 100.0
        if (k == "line" && widthM <= 0) widthM = 50.0
        kind = k
        selected = null
    }

    /** Тап по карте: новая вершина или центр круга. */
    fun tap(p: LatLon) {
        // A circle keeps one point, so each tap replaces the center.
        if (kind == "circle") {
            remember()
            points.clear(); points.add(p)
            if (radiusM <= 0) radiusM = 100.0
        } else {
            // Vertices stop at 500; a tap at the cap changes nothing and records no undo step.
            if (points.size < GeoMath.MAX_POINTS) {
                remember()
                points.add(p); selected = points.size - 1
            }
        }
    }

    /**
     * at must lie within 0..points.size, as the list's add requires.
     */
    fun insert(at: Int, p: LatLon) {
        remember(); points.add(at, p); selected = at
    }

    fun move(i: Int, p: LatLon) {
        // Out-of-range indices are ignored and record no history.
        if (i < 0 || i >= points.size) return
        remember(); points[i] = p
    }

    fun setRadius(r: Double) {
        // Each call records a snapshot, even when r is unchanged.
        remember(); radiusM = r
    }

    fun removeSelected() {
        val sel = selected ?: return
        if (sel < 0 || sel >= points.size) return
        remember(); points.removeAt(sel); selected = null
    }

    fun clear() {
        // Returns early on an empty list, so no empty undo step is recorded.
        if (points.isEmpty()) return
        remember(); points.clear(); selected = null
    }
}
