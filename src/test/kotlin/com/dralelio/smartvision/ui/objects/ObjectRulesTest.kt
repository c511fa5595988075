package com.dralelio.smartvision.ui.objects

import com.dralelio.smartvision.ui.objects.ObjectRules.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules the object card rests on: which source plays first, and where the timeline's cursor lands. */
class ObjectRulesTest {
    @Test fun sourceFromTheRouteAndBack() {
        assertEquals(Source.Cam(42), Source.parse("cam:42"))
        assertEquals("ch:1", Source.parse("ch:1")!!.key())
        assertNull(Source.parse("cam:1:2"))
        assertNull(Source.parse(null))
    }

    @Test fun startSourceKeepsAHintOnlyWhileItStillPlays() {
        assertEquals(Source.Cam(2), ObjectRules.startSource(Source.Cam(2), listOf(1, 2), false, false, 4))
        // A camera gone from the object: the first camera plays instead.
        assertEquals(Source.Cam(1), ObjectRules.startSource(Source.Cam(9), listOf(1), true, true, 4))
        // A channel past the count, or an offline tracker: the first channel, or nothing.
        assertEquals(Source.Channel(1), ObjectRules.startSource(Source.Channel(5), emptyList(), true, true, 4))
        assertNull(ObjectRules.startSource(Source.Channel(2), emptyList(), true, false, 4))
    }

    @Test fun timelineCursorAndBuckets() {
        assertEquals(1, ObjectRules.nearestIndex(listOf(0.0, 10.0, 20.0), 15.0))
        assertEquals(2, ObjectRules.nearestIndex(listOf(0.0, 10.0, 20.0), 99.0))
        assertEquals(-1, ObjectRules.nearestIndex(emptyList(), 1.0))
        assertEquals(10, ObjectRules.secPerPx("1h", 360f))
        assertEquals(240, ObjectRules.secPerPx("unknown", 360f))
    }
}
