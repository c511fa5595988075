/*
 * Checks ZoneDraft's vertex cap and undo. A tap on a draft that already holds 500 points adds
 * nothing. After a move, that refused tap must not become the step undo reverts, so undo restores
 * the first point to 55.0, 37.0.
 */
package com.dralelio.smartvision.ui.geofences

import com.dralelio.smartvision.data.api.LatLon
import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules the zone editor rests on, checked without the Android host. */
class GeofenceRulesTest {
    @Test fun tapAtTheVertexCapLeavesUndoOnTheLastRealStep() {
        val draft = ZoneDraft("polygon", List(500) { LatLon(55.0 + it * 1e-4, 37.0) }, 0.0, 50.0, "#3B82F6")
        draft.tap(LatLon(56.0, 38.0))
        assertEquals(500, draft.points.size)
        draft.move(0, LatLon(54.0, 37.0))
        draft.tap(LatLon(56.0, 38.0))
        draft.undo()
        assertEquals(LatLon(55.0, 37.0), draft.points[0])
    }
}
