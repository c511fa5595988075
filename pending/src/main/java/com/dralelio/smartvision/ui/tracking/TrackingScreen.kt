package com.dralelio.smartvision.ui.tracking

import androidx.compose.runtime.MutableState
import com.dralelio.smartvision.data.api.TrackerDevice

// Small state readers and writers used by the tracking screen, plus the handlers
// that pass dialog results on to the view model.

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readSelectedDevice(state: MutableState<TrackerDevice?>): TrackerDevice? {
    return state.value
}

private fun readText(state: MutableState<String?>): String? {
    return state.value
}

private fun readPendingDevice(state: MutableState<TrackerDevice?>): TrackerDevice? {
    return state.value
}

// Marks the uptime view as shown and loads uptime data with the default argument.
private fun onEnableUptime(model: TrackingViewModel, state: MutableState<Boolean>) {
    writeConfirmFlag(state, true)
    model.loadUptime()
}

private fun readConfirmFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeConfirmFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readDeletingDevice(state: MutableState<TrackerDevice?>): TrackerDevice? {
    return state.value
}

private fun onSelectDevice(
    device: TrackerDevice,
    state: MutableState<TrackerDevice?>
) {
    // The tapped device goes into the pending-device state, not the selected one.
    writePendingDevice(state, device)
}

private fun onCreateConfirm(
    model: TrackingViewModel,
    state: MutableState<String?>,
    proto: String,
    ph: String,
    name: String,
    plate: String,
    note: String
) {
    // The callback passes null to writeText for the text state, so the text stays set until create
    // invokes that callback.
    model.create(proto, ph, name, plate, note) { writeText(state, null) }
}

private fun onUpdateConfirm(
    model: TrackingViewModel,
    device: TrackerDevice,
    state: MutableState<TrackerDevice?>,
    name: String,
    plate: String,
    note: String,
    z: Boolean
) {
    // Only the device id goes to update. The selected-device state receives null when update
    // invokes the callback.
    model.update(device.id, name, plate, note, z) { writeSelectedDevice(state, null) }
}

private fun onDeleteConfirm(model: TrackingViewModel, device: TrackerDevice) {
    // No state is written here, so whatever state holds this device keeps it.
    model.delete(device.id)
}
