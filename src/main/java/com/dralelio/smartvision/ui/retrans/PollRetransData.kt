package com.dralelio.smartvision.ui.retrans

import kotlinx.coroutines.delay

/** Полинг данных вкладок: Jobs раз в 3s, если есть активная задача, иначе
 * раз в 10s; Events раз в 10s. На вкладке Objects ничего не делаем. */
internal suspend fun pollRetransData(vm: RetransCardViewModel) {
    // The tab is read once per call, so a tab change needs a new call.
    if (vm.tab == RtTab.Jobs) {
        while (true) {
            vm.loadJobs()
            // Null jobs count as no active job, so the 10s interval applies.
            val live = vm.jobs.orEmpty().any { it.active }
            delay(if (live) 3_000 else 10_000)
        }
    } else if (vm.tab == RtTab.Events) {
        while (true) { vm.loadEvents(); delay(10_000) }
    }
}
