/*
 * Calls loadTg every five seconds and reload every sixth pass, until the coroutine is cancelled.
 */
package com.dralelio.smartvision.ui.alerts

import kotlinx.coroutines.delay

suspend fun pollAlerts(vm: AlertsViewModel) {
    var tick = 0
    while (true) {
        // Runs at ticks 0, 6, 12 and so on, which is every 30 seconds; the argument is true only
        // on the first pass.
        if (tick % 6 == 0) vm.reload(tick == 0)
        vm.loadTg()
        tick++
        delay(5000)
    }
}
