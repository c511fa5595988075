package com.dralelio.smartvision.ui.objects

import kotlinx.coroutines.delay

/**
 * Опрос карточки через delay: сразу карточка и история, затем каждые 15с — карточка,
 * а каждый четвёртый цикл, пока курсор не выставлен (LIVE), — история.
 */
suspend fun pollObjectCard(vm: ObjectCardViewModel) {
    vm.resume()
    vm.pollCard()
    vm.loadHistory()
    var tick = 0
    while (true) {
        delay(15_000)
        vm.pollCard()
        tick += 1
        // Every fourth 15 s tick, about once a minute, history reloads, but only while the cursor
        // is unset.
        if (tick % 4 == 0 && vm.cursor == null) vm.loadHistory()
    }
}
