/*
 * Renders one gate tile for the row at a given list index, passing it the user's edit right and an
 * open callback.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.data.api.Me

class GateWallItemContent(
    private val items: List<GateRow>, private val me: Me,
    private val onOpen: (Long) -> Unit) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val row = items[index]
        // A click reports the row's id, not its list index.
        GateTile(row, me.canEdit, { onOpen(row.id) })
    }
}
