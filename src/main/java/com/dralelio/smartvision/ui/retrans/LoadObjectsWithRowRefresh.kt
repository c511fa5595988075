package com.dralelio.smartvision.ui.retrans

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Подтягиваем свежий snapshot ретранслятора сразу и затем каждые 10s,
 * параллельно загрузке объектов. */
internal suspend fun CoroutineScope.loadObjectsWithRowRefresh(vm: RetransCardViewModel) {
    // This child loop never ends on its own and runs until the caller's scope is cancelled.
    launch {
        vm.loadRow()
        while (true) { delay(10_000); vm.loadRow() }
    }
    vm.loadObjects()
}
