package com.dralelio.smartvision.ui.video

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import kotlin.ranges.coerceAtLeast

/**
 * Draws the test-card image (testcard.svg, packaged as an asset) over the whole view;
 * [text], when set, is written upper-cased in white onto the dark bar. If the SVG is unavailable
 * the view is filled black and labelled "NO SIGNAL" unless other text was given.
 */
@Composable
fun TestCard(text: String?, modifier: Modifier = Modifier.fillMaxSize()) {
    val ctx = LocalContext.current
    Canvas(modifier) {
        // Sizes truncate to whole px, and a size under 1 px also yields null, so it is drawn like
        // a missing asset.
        val bmp = TestCardCache.bitmap(ctx, size.width.toInt(), size.height.toInt())
        if (bmp != null) drawImage(bmp.asImageBitmap()) else drawRect(Color.Black)
        // A resolved bitmap draws no bar unless text was given; with no asset either, fall back to
        // the signalling label rather than going fully silent.
        val label = when {
            bmp == null && text == null -> "NO SIGNAL"
            else -> text
        }
        // Blank text draws nothing on top, not even the bar.
        if (label.isNullOrBlank()) return@Canvas
        val bar = TestCardGeom.barRect(size.width, size.height)
        val sf = TestCardGeom.scale(size.width, size.height)
        val native = drawContext.canvas.nativeCanvas
        native.drawRect(bar[0], bar[1], bar[0] + bar[2], bar[1] + bar[3],
            Paint().apply { color = 0xFF111111.toInt() }) // dark #111111 bar
        // Ellipsize the upper-cased string to the bar width less the side padding.
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = (TestCardGeom.FONT * sf).coerceAtLeast(8f)
            // The sheet's 2px spacing on its 58px font, as an em fraction.
            letterSpacing = TestCardGeom.SPACING / TestCardGeom.FONT
            textAlign = Paint.Align.CENTER
        }
        // On a tall view the bar overhangs both edges (400x1000 gives a bar ≈ 1000 px wide), so
        // the view width caps it. At 1920x1080, avail is 1080 − 42 = 1038.
        val avail = minOf(bar[2], size.width) - TestCardGeom.PAD * sf * 2
        // The baseline below is dropped by -(descent+ascent)/2 because ascent is negative, which
        // centres the glyph box on the bar's midline.
        val line = TextUtils.ellipsize(label.uppercase(), p, avail, TextUtils.TruncateAt.END).toString()
        // Vertically centred on the bar.
        native.drawText(line, bar[0] + bar[2] / 2f,
            bar[1] + bar[3] / 2f - (p.descent() + p.ascent()) / 2f, p)
    }
}
