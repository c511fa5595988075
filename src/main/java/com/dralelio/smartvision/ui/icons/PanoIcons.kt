/*
 * Builds the app's icon set as Compose `ImageVector`s from SVG path data on a 24×24 viewport that
 * is also drawn at 24dp. `circle` and `rrect` turn geometry into path strings. `stroke` and
 * `filled` parse one or more such strings into a single black vector. Every public icon is a
 * `lazy` property, so its paths are parsed and the vector built only on first read, and that same
 * instance is returned afterwards.
 */
package com.dralelio.smartvision.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * App glyphs drawn as vectors on a 24-unit grid with round caps and joins, built lazily from
 * SVG path strings and shared primitives.
 */
object PanoIcons {

    // ---- construction primitives ----

    // Circle as two half arcs.
    private fun circle(cx: Float, cy: Float, r: Float) =
        "M${cx - r},${cy}a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0"

    // Rounded rectangle with corner radius r.
    private fun rrect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
        "M${x + r},${y}h${w - 2 * r}a$r,$r 0 0 1 $r,$r" +
            "v${h - 2 * r}a$r,$r 0 0 1 ${-r},$r" +
            "h${-(w - 2 * r)}a$r,$r 0 0 1 ${-r},${-r}" +
            "v${-(h - 2 * r)}a$r,$r 0 0 1 $r,${-r}z"

    /**
     * Each string becomes its own path, and all of them share one stroke width in viewport units.
     * Because viewport and size are both 24, one unit is 1dp at the default size. No fill is set,
     * so closed shapes such as circles and rounded rectangles render as outlines only.
     */
    private fun stroke(name: String, width: Float, vararg paths: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            // Paths are added in argument order, so later paths draw over earlier ones where they
            // overlap.
            for (d in paths) {
                addPath(
                    pathData = addPathNodes(d),
                    pathFillType = PathFillType.NonZero,
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = width,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    /**
     * Paths get a black fill and no stroke. Only `logo` and `play` are built this way.
     */
    private fun filled(name: String, vararg paths: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            for (d in paths) {
                addPath(pathData = addPathNodes(d), fill = SolidColor(Color.Black))
            }
        }.build()

    /**
     * Example for `circle(4f, 6f, 1f)`: it yields `M3.0,6.0a1.0,1.0 0 1,0 2.0,0a1.0,1.0 0 1,0
     * -2.0,0`. That moves to the leftmost point (3,6), arcs to (5,6) and arcs back, giving three
     * bullet dots at x=4 beside the three lines that start at x=8.
     */
    val list by lazy {
        stroke(
            "t-list", 1.9f, "M8 6h13M8 12h13M8 18h13",
            circle(4f, 6f, 1f), circle(4f, 12f, 1f), circle(4f, 18f, 1f),
        )
    }
    /**
     * Tracing `rrect(2,6,14,12,2)`: it starts at (4,6) and runs h10 to (14,6), then arcs to
     * (16,8). It runs v8 to (16,16) and arcs to (14,18), then h-10 to (4,18) and arcs to (2,16).
     * It runs v-8 to (2,8) and arcs back to (4,6). The triangle then starts on the right edge at
     * x=16.
     */
    val video by lazy { stroke("t-video", 1.9f, rrect(2f, 6f, 14f, 12f, 2f), "M16 10l6-3v10l-6-3z") }
    /**
     * The arc runs from (6,10) to (18,10) with radius 6, so its center (12,10) is also the center
     * of the inner circle.
     */
    val map by lazy { stroke("t-map", 1.9f, "M12 21s-6-5.2-6-11a6 6 0 0 1 12 0c0 5.8-6 11-6 11z", circle(12f, 10f, 2.3f)) }
    val gate by lazy { stroke("t-gate", 1.9f, "M4 20V9", "M4 11l14-4", circle(4f, 8f, 1.6f), "M2 20h5") }
    val report by lazy { stroke("t-report", 1.9f, "M4 20V10M10 20V4M16 20v-7M22 20H2") }
    /**
     * Four tiles fill 3..21 on both axes with 2-unit gutters. The left column holds two 8×8
     * squares. The right column holds a 5-tall tile at y=3..8 and an 11-tall tile at y=10..21.
     */
    val dash by lazy {
        stroke(
            "t-dash", 1.9f,
            rrect(3f, 3f, 8f, 8f, 1.5f), rrect(13f, 3f, 8f, 5f, 1.5f),
            rrect(13f, 10f, 8f, 11f, 1.5f), rrect(3f, 13f, 8f, 8f, 1.5f),
        )
    }
    val zone by lazy { stroke("t-zone", 1.9f, "M4 8l5-3 6 3 5-2v11l-5 2-6-3-5 3z", "M9 5v13M15 8v11") }
    val build by lazy { stroke("t-build", 1.9f, "M4 21V5a1 1 0 0 1 1-1h9a1 1 0 0 1 1 1v16", "M15 9h4a1 1 0 0 1 1 1v11", "M8 8h2M8 12h2M8 16h2M4 21h17") }
    val relay by lazy { stroke("t-relay", 1.9f, "M3 12h6l3-6 3 12 3-6h3") }
    val bill by lazy { stroke("t-bill", 1.9f, rrect(2f, 5f, 20f, 14f, 2f), "M2 10h20", "M6 15h4") }
    val bell by lazy { stroke("t-bell", 1.9f, "M6 16V11a6 6 0 0 1 12 0v5l2 2H4z", "M10 20a2 2 0 0 0 4 0") }
    val users by lazy { stroke("t-users", 1.9f, circle(9f, 8f, 3.5f), "M2 20a7 7 0 0 1 14 0", "M16 4.5a3.5 3.5 0 0 1 0 7M18 13.5a6 6 0 0 1 4 6.5") }
    val more by lazy { stroke("t-more", 2.2f, "M4 7h16M4 12h16M4 17h16") }

    val user by lazy { stroke("t-user", 1.9f, circle(12f, 8f, 4f), "M4 21a8 8 0 0 1 16 0") }
    val refresh by lazy { stroke("t-refresh", 2.0f, "M20 12a8 8 0 1 1-2.3-5.7", "M20 4v5h-5") }

    val close by lazy { stroke("t-close", 2.2f, "M6 6l12 12M18 6L6 18") }
    val back by lazy { stroke("t-back", 2.2f, "M15 6l-6 6 6 6") }

    val edit by lazy { stroke("t-edit", 1.9f, "M4 20h4l10.5-10.5a2 2 0 0 0 0-2.8l-1.2-1.2a2 2 0 0 0-2.8 0L4 16z", "M13 7l4 4") }
    val ext by lazy { stroke("t-ext", 1.9f, "M14 4h6v6M20 4l-9 9", "M19 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1h5") }
    val check by lazy { stroke("t-check", 2.4f, "M5 12l5 5 9-10") }
    /**
     * A single closed outline filled solid. Its curves round the body corners with radius 1.
     */
    val logo by lazy {
        filled(
            "t-logo",
            "M17 10.5V7c0-.55-.45-1-1-1H4c-.55 0-1 .45-1 1v10c0 .55.45 1 1 1h12c.55 0 1-.45 1-1v-3.5l4 4v-11l-4 4z",
        )
    }

    val chev by lazy { stroke("i-chev", 2.2f, "M9 6l6 6-6 6") }
    /**
     * The radius-3 ring and the toothed outline are separate paths in one stroked vector, so both
     * share width 1.8.
     */
    val gear by lazy {
        stroke(
            "i-gear", 1.8f, circle(12f, 12f, 3f),
            "M19.4 15a1.65 1.65 0 0 0 .33 1.82l.06.06a2 2 0 1 1-2.83 2.83l-.06-.06a1.65 1.65 0 0 0-1.82-.33 1.65 1.65 0 0 0-1 1.51V21a2 2 0 1 1-4 0v-.09A1.65 1.65 0 0 0 9 19.4a1.65 1.65 0 0 0-1.82.33l-.06.06a2 2 0 1 1-2.83-2.83l.06-.06a1.65 1.65 0 0 0 .33-1.82 1.65 1.65 0 0 0-1.51-1H3a2 2 0 1 1 0-4h.09A1.65 1.65 0 0 0 4.6 9a1.65 1.65 0 0 0-.33-1.82l-.06-.06a2 2 0 1 1 2.83-2.83l.06.06A1.65 1.65 0 0 0 9 4.6a1.65 1.65 0 0 0 1-1.51V3a2 2 0 1 1 4 0v.09a1.65 1.65 0 0 0 1 1.51 1.65 1.65 0 0 0 1.82-.33l.06-.06a2 2 0 1 1 2.83 2.83l-.06.06a1.65 1.65 0 0 0-.33 1.82V9a1.65 1.65 0 0 0 1.51 1H21a2 2 0 1 1 0 4h-.09a1.65 1.65 0 0 0-1.51 1z",
        )
    }
    val trash by lazy { stroke("i-trash", 1.8f, "M3 6h18M8 6V4a1 1 0 0 1 1-1h6a1 1 0 0 1 1 1v2", "M19 6l-1 14a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2L5 6", "M10 11v6M14 11v6") }
    val sat by lazy {
        stroke(
            "i-sat", 1.8f, circle(12f, 12f, 2f),
            "M7.8 7.8a6 6 0 0 0 0 8.4M16.2 16.2a6 6 0 0 0 0-8.4",
            "M4.9 4.9a10 10 0 0 0 0 14.2M19.1 19.1a10 10 0 0 0 0-14.2",
        )
    }
    val box by lazy { stroke("i-box", 1.8f, "M3 8l9-4 9 4v8l-9 4-9-4z", "M3 8l9 4 9-4M12 12v8") }
    val cam by lazy { stroke("i-cam", 1.8f, "M4 7h11a2 2 0 0 1 2 2v6a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V9a2 2 0 0 1 2-2z", "M17 10l5-3v10l-5-3z") }
    val plus by lazy { stroke("i-plus", 2.2f, "M12 5v14M5 12h14") }
    /**
     * The final path is a plus centered at (18.5,19), five units each way. It sits below the right
     * end of the open lens path.
     */
    val camAdd by lazy { stroke("i-cam-add", 1.8f, "M4 7h9a2 2 0 0 1 2 2v4", "M15 13v2a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V9a2 2 0 0 1 2-2", "M16 10l5-3v6", "M18.5 16.5v5M16 19h5") }
    val lock by lazy { stroke("i-lock", 1.9f, rrect(4f, 11f, 16f, 10f, 2f), "M8 11V7a4 4 0 0 1 7.5-2") }
    val eye by lazy { stroke("i-eye", 1.8f, "M2 12s3.5-6.5 10-6.5S22 12 22 12s-3.5 6.5-10 6.5S2 12 2 12z", circle(12f, 12f, 2.8f)) }
    /**
     * This repeats `eye`'s two paths exactly and adds a diagonal from (4,4) to (20,20). Any change
     * to the eye shape must be copied here to keep the pair matching.
     */
    val eyeOff by lazy { stroke("i-eye-off", 1.8f, "M2 12s3.5-6.5 10-6.5S22 12 22 12s-3.5 6.5-10 6.5S2 12 2 12z", circle(12f, 12f, 2.8f), "M4 4l16 16") }
    val doc by lazy { stroke("i-doc", 1.8f, "M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8z", "M14 3v5h5M9 13h6M9 17h4") }
    val play by lazy { filled("i-play", "M8 5.5v13l11-6.5z") }
    val full by lazy { stroke("i-full", 2.0f, "M4 9V4h5M20 9V4h-5M4 15v5h5M20 15v5h-5") }
    val grid by lazy { stroke("i-grid", 1.8f, rrect(3f, 3f, 18f, 18f, 2f), "M3 12h18M12 3v18") }
    val search by lazy { stroke("i-search", 1.9f, circle(11f, 11f, 7f), "M20 20l-4.2-4.2") }

    /**
     * The outer circle spans 5..19 on each axis. Each tick runs 3 units from the viewport edge
     * (2→5 or 19→22), so the ticks meet the circle.
     */
    val target by lazy { stroke("p-target", 1.9f, circle(12f, 12f, 7f), circle(12f, 12f, 2f), "M12 2v3M12 19v3M2 12h3M19 12h3") }
    val history by lazy { stroke("p-history", 1.9f, circle(12f, 12f, 9f), "M12 7v5l3 2") }
    val layers by lazy { stroke("p-layers", 1.9f, "M12 3l9 5-9 5-9-5z", "M3 13l9 5 9-5") }
    val logout by lazy { stroke("p-logout", 1.9f, "M15 4h3a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2h-3", "M10 17l5-5-5-5", "M15 12H3") }

    val phone by lazy { stroke("p-phone", 1.9f, rrect(6f, 2f, 12f, 20f, 2f), "M11 18h2") }
    /**
     * The `v.5` segment is half a unit long. With round caps at width 1.9 it renders as a dot
     * under the exclamation stem.
     */
    val alert by lazy { stroke("p-alert", 1.9f, "M12 3l10 18H2z", "M12 10v4", "M12 17.5v.5") }
    /**
     * The four bars share baseline y=20 and rise 3, 7, 11 and 16 units, left to right.
     */
    val signal by lazy { stroke("p-signal", 2.0f, "M4 20v-3M9 20v-7M14 20V9M19 20V4") }
    /**
     * Each pan is a closed path: a line down from the beam end, a half-circle arc of radius 3
     * across 6 units, then back to the start.
     */
    val scale by lazy { stroke("p-scale", 1.9f, "M12 3v18M5 7h14", "M5 7l-3 7a3 3 0 0 0 6 0z", "M19 7l-3 7a3 3 0 0 0 6 0z") }
    val share by lazy { stroke("p-share", 1.9f, circle(18f, 5f, 2.6f), circle(6f, 12f, 2.6f), circle(18f, 19f, 2.6f), "M8.3 10.7l7.4-4.3M8.3 13.3l7.4 4.3") }
    val download by lazy { stroke("p-download", 1.9f, "M12 4v11", "M7 10l5 5 5-5", "M5 20h14") }
    /**
     * The first path draws the L-shaped axes. The second is a polyline rising to (19,6) inside
     * them.
     */
    val chart by lazy { stroke("p-chart", 1.9f, "M3 4v16h18", "M7 15l4-5 3 3 5-7") }
}
