package com.dralelio.smartvision.ui

import kotlinx.coroutines.flow.MutableSharedFlow

/** Событие повторного выбора вкладки. */
object TabEvents {
    /**
     * Up to four reselections are buffered for slow collectors before emit suspends.
     */
    val reselect = MutableSharedFlow<String>(extraBufferCapacity = 4)
}
