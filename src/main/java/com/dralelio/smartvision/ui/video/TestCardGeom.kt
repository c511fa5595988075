package com.dralelio.smartvision.ui.video

/**
 * Pure layout math for the SVG test-card overlay, kept free of Compose/Android types.
 * Mirrors assets/testcard.svg (1280×720 sheet): the bar sits at x=0.219 y=0.425 w=0.563 h=0.117
 * of the sheet.
 */
object TestCardGeom {
    const val SHEET_W = 1280f
    const val SHEET_H = 720f
    const val PAD = 14f       // string inset each side, in sheet px
    const val FONT = 58f      // label text size, in sheet px
    const val SPACING = 2f    // extra letter-space, in sheet px
    val BAR = floatArrayOf(280f, 306f, 720f, 84f) // x, y, w, h in sheet px

    /** Fill scale sf: one multiplier maps sheet units to device px, preserving the 16:9 aspect. */
    fun scale(w: Float, h: Float): Float = maxOf(w / SHEET_W, h / SHEET_H)

    /** The bar rect in device px, centred on the (possibly cropped) sheet. Returns [x, y, w, h]. */
    fun barRect(w: Float, h: Float): FloatArray {
        val sf = scale(w, h)
        // Negative on a cropped axis: a 1000x1000 view has sf ≈ 1.389 and a sheet width ≈ 1778, so
        // ox ≈ -389.
        val ox = (w - SHEET_W * sf) / 2f
        val oy = (h - SHEET_H * sf) / 2f
        // At 1920x1080, sf is 1.5 and both offsets are 0, giving [420, 459, 1080, 126].
        return floatArrayOf(ox + BAR[0] * sf, oy + BAR[1] * sf, BAR[2] * sf, BAR[3] * sf)
    }
}
