package com.dralelio.smartvision.ui.buildings

import androidx.compose.ui.geometry.Offset

import kotlin.ranges.coerceIn

/**
 * Общая геометрия «фракции ↔ экранные координаты» для редактора плана здания.
 *
 * Картинку вписывают в бокс с сохранением пропорций и центровкой.
 */
object PlanGeom {
    /** fitInside: прямоугольник вписан в бокс с центровкой. [L, T, W, H] в экранных пикселях. */
    fun fit(boxW: Float, boxH: Float, imgW: Float, imgH: Float): FloatArray {
        // A non-positive size would divide by zero, so the whole box is returned.
        if (imgW <= 0f || imgH <= 0f || boxW <= 0f || boxH <= 0f) return floatArrayOf(0f, 0f, boxW, boxH)
        // For a 400×300 box and an 800×400 image, s = min(0.5, 0.75) = 0.5, giving [0, 50, 400,
        // 200].
        val s = minOf(boxW / imgW, boxH / imgH)
        val w = imgW * s; val h = imgH * s
        return floatArrayOf((boxW - w) / 2f, (boxH - h) / 2f, w, h)
    }

    /** Экранная точка → фракция в [0..1] относительно прямоугольника [r]. */
    fun toFrac(px: Float, py: Float, r: FloatArray): Pair<Double, Double> =
        ((px - r[0]) / r[2]).toDouble().coerceIn(0.0, 1.0) to
            ((py - r[1]) / r[3]).toDouble().coerceIn(0.0, 1.0)

    /** Обратное преобразование: фракция → экранный пиксель. */
    fun toPoint(x: Double, y: Double, r: FloatArray): Offset =
        Offset(r[0] + x.toFloat() * r[2], r[1] + y.toFloat() * r[3])
}
