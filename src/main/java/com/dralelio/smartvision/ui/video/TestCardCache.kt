package com.dralelio.smartvision.ui.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.caverock.androidsvg.RenderOptions
import com.caverock.androidsvg.SVG
import java.util.LinkedHashMap

/**
 * Renders the test-card SVG (assets/testcard.svg) and caches the rasterised sheet per size.
 * If the asset can't be loaded or parsed it reports "unavailable" (null) and callers fall back
 * to a label.
 */
internal object TestCardCache {
    private val cache = LinkedHashMap<Long, Bitmap>()
    private var svg: SVG? = null
    private var failed = false

    private fun svg(ctx: Context): SVG? {
        if (svg == null && !failed) {
            // A failed load sets failed, so the asset is never retried for the life of the
            // process.
            svg = runCatching { SVG.getFromAsset(ctx.assets, "testcard.svg") }.getOrNull()
            if (svg == null) failed = true
        }
        return svg
    }

    /** The cached (or rendered) sheet for [w]×[h], or null for an empty size or an unavailable SVG. */
    fun bitmap(ctx: Context, w: Int, h: Int): Bitmap? {
        if (w <= 0 || h <= 0) return null
        // Width goes in the high 32 bits and height in the low, so 1920x1080 keys as 1920 shl 32
        // or 1080. Both are positive, so no sign bits mix.
        val key = (w.toLong() shl 32) or h.toLong()
        cache[key]?.let { return it }
        val s = svg(ctx) ?: return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.BLACK)
        // Cover-fit the fixed 1280x720 sheet, centred; views of another aspect crop its edges.
        val sf = TestCardGeom.scale(w.toFloat(), h.toFloat())
        canvas.translate((w - sf * TestCardGeom.SHEET_W) / 2f, (h - sf * TestCardGeom.SHEET_H) / 2f)
        canvas.scale(sf, sf)
        val opts = RenderOptions.create()
            .viewPort(0f, 0f, TestCardGeom.SHEET_W, TestCardGeom.SHEET_H)
            .viewBox(0f, 0f, TestCardGeom.SHEET_W, TestCardGeom.SHEET_H)
        // A render failure is ignored; the black bitmap is cached and returned anyway.
        runCatching { s.renderToCanvas(canvas, opts) }
        // Keep the cache small.
        if (cache.size >= 12) cache.clear()
        // Stored even when rendering failed. At 12 entries the whole map was just cleared, so
        // every earlier size re-renders on its next draw.
        cache[key] = bmp
        return bmp
    }
}
