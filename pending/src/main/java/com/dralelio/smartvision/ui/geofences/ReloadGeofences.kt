package com.dralelio.smartvision.ui.geofences

/**
 * Exposes the view model's reload as a no-argument suspend function.
 */
private class ReloadGeofences(private val vm: GeofencesViewModel) : suspend () -> Unit {
    override suspend fun invoke() { vm.reload() }
}
