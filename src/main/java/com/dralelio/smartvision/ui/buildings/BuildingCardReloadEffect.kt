/*
 * Wraps the view model's suspending reload so a coroutine caller can await it.
 */
package com.dralelio.smartvision.ui.buildings

internal class BuildingCardReloadEffect(
    private val vm: BuildingCardViewModel,
) {
    suspend operator fun invoke() {
        vm.reload()
    }
}
