package com.dralelio.smartvision.ui.gate

/** Тайминги ленты кадров. */
internal object FrameRules {
    const val OK_MS = 5000L
    const val FAIL_MS = 15000L
    const val FAIL_MAX_MS = 60000L
    const val STAGGER_MS = 400L
    const val TIMEOUT_MS = 20000L

    /** Пауза после [fails] неудач подряд: растёт на [FAIL_MS], не больше [FAIL_MAX_MS]. */
    fun failDelay(fails: Int): Long = minOf(fails.coerceAtLeast(1) * FAIL_MS, FAIL_MAX_MS)
}
