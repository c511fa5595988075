package com.dralelio.smartvision.ui.buildings

/** Обёртка над vm.reload() для запуска в корутине. */
internal class BuildingCardReload(private val vm: BuildingCardViewModel) {
    /**
     * vm.reload() exceptions are not caught here and reach the caller.
     */
    suspend fun run() { vm.reload() }
}
