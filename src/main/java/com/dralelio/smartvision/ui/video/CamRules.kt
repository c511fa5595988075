package com.dralelio.smartvision.ui.video

/**
 * Правила надёжности live-плеера, вынесенные из CamPlayer отдельным объектом.
 *
 *  - авто-ретрай со ступенчатым бэкоффом (до 60 с), попытки
 *    чередуют mp4/HLS-источник;
 *  - anti-lag: буфер > 4 с → плеер ускоряется до 1.3×, пока буфер
 *    не опустится ниже 1.5 с;
 *  - таймаут первого кадра 15 с;
 *  - детект мёртвого источника: BUFFERING с пустым буфером > 20 с
 *    или READY с неподвижным playhead > 10 с — бросаем источник и
 *    уходим на другой протокол.
 */
object CamRules {
    /**
     * The index is fails − 1, clamped to the ladder. Values of 0 or below give 5 s, and anything
     * past the end stays at 60 s.
     */
    val LADDER_SEC = intArrayOf(5, 10, 20, 40, 60)
    /**
     * Enforced by the 2 s watchdog tick, so it can fire up to one tick late.
     */
    const val FIRST_FRAME_MS = 15_000L
    /** буфер >N → включаем ускорение до [LAG_RATE] */
    const val LAG_ON_MS = 4_000L
    /** буфер < N → держим реалтайм 1.0× */
    const val LAG_OFF_MS = 1_500L
    /**
     * Drains about 0.3 s of buffer per second. Going from 4 s down to 1.5 s takes roughly 8 s.
     */
    const val LAG_RATE = 1.3f
    /** На READY playhead не двигается дольше — стрим замёрз,
     *  уходим на другой протокол. */
    const val STALL_MS = 10_000L
    /** BUFFERING с пустым буфером столько времени — источник мёртв. */
    const val DEAD_SOURCE_MS = 20_000L

    /** Чётные попытки — mp4, нечётные — HLS. */
    fun useMp4(attempt: Int): Boolean = attempt % 2 == 0

    /** Бэкофф (в секундах) очередного ретрая с номером fails (с 1). */
    fun retryDelaySec(fails: Int): Int =
        LADDER_SEC[(fails - 1).coerceIn(0, LADDER_SEC.size - 1)]
}
