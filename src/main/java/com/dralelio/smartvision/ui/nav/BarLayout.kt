package com.dralelio.smartvision.ui.nav

import kotlin.collections.drop
import kotlin.collections.take
import kotlin.math.max
import kotlin.math.min

/** Bar layout logic: how many slots fit and where the visible/overflow split lands. */
object BarLayout {
    const val PINNED = 4                          // pinned slots before the «⋯»
    const val TAB_MIN_DP = 72f                    // minimum width per tab

    /** Number of slots fitting into the bar: width / 72dp, minimum 5. */
    fun slots(widthDp: Float, available: Int): Int {
        val fit = (widthDp / TAB_MIN_DP).toInt()
        // Never fewer than PINNED + 1 slots. For example, 400dp fits 5.
        return max(PINNED + 1, min(fit, available + 1))
    }

    /**
     * Split the list into visible (incl. possible «⋯») and overflow.
     * The «⋯» takes one of the slots.
     */
    fun <T> split(items: List<T>, widthDp: Float): Pair<List<T>, List<T>> {
        val n = slots(widthDp, items.size)
        // One slot is kept for «⋯». With 7 items and 6 slots, 5 show and 2 overflow; with fewer
        // items than slots, overflow is empty.
        val pinnedRegular = (n - 1).coerceAtMost(items.size)
        return items.take(pinnedRegular) to items.drop(pinnedRegular)
    }
}
