package com.dralelio.smartvision.ui.gate

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Кэш кадров за пределами композиции - живёт, пока жив процесс.
 * 24 кадра в оперативной памяти: плитки, ушедшие из композиции при
 * скролле, возвращаются с последним кадром немедленно.
 */
internal object FrameCache {

    /**
     * Capacity counts entries, not bytes. The least recently used path is evicted first.
     */
    val map = LruCache<String, ImageBitmap>(24)
}
