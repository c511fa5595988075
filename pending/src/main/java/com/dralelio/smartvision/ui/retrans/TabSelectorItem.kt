package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.ui.components.PanoSegmented

// Переключатель вкладок.
private class TabSelectorItem(private val vm: RetransCardViewModel) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // Segments follow RtTab declaration order, and picking one writes straight to vm.tab.
        val tabs = RtTab.entries.map { it to it.title }
        PanoSegmented(tabs, vm.tab, { vm.tab = it })
    }
}
