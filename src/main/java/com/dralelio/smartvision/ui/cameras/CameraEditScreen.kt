package com.dralelio.smartvision.ui.cameras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.ToggleRow

/**
 * Adds a camera ([cameraId] below 0) or edits one, which is looked up in the camera list. Saving
 * goes through [CameraEditSaveAction]; [onBack] runs once the server has taken it.
 */
@Composable
fun CameraEditScreen(cameraId: Long, onBack: () -> Unit, vm: CamerasViewModel = viewModel()) {
    val isNew = cameraId < 0
    val name = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val rtsp = remember { mutableStateOf("") }
    val health = remember { mutableStateOf("") }
    val sla = remember { mutableStateOf("99.5") }
    val active = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    LaunchedEffect(cameraId) {
        if (isNew) return@LaunchedEffect
        vm.refresh()
        vm.cameras.firstOrNull { it.id == cameraId }?.let { cam ->
            name.value = cam.name; location.value = cam.location; rtsp.value = cam.rtspUrl
            health.value = cam.healthUrl; sla.value = cam.slaThreshold.toString(); active.value = cam.isActive
        }
    }
    Column(Modifier.fillMaxSize()) {
        PanoTopBar(if (isNew) tr("Добавить камеру") else tr("Редактировать камеру"), onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PanoCard {
                FormLabel(tr("Название"))
                PanoTextField(name.value, { name.value = it }, placeholder = "CAM-001")
                FormLabel(tr("Расположение"))
                PanoTextField(location.value, { location.value = it }, placeholder = tr("Главный вход"))
                FormLabel(tr("Адрес RTSP"))
                PanoTextField(rtsp.value, { rtsp.value = it }, placeholder = "rtsp://", keyboardType = KeyboardType.Uri, mono = true)
                FormLabel(tr("Адрес проверки (необязательно)"))
                PanoTextField(health.value, { health.value = it }, placeholder = "http://", keyboardType = KeyboardType.Uri, mono = true)
                FormLabel(tr("Цель SLA, %"))
                PanoTextField(sla.value, { sla.value = it }, keyboardType = KeyboardType.Decimal)
                // A new camera takes no active flag: the server switches it on.
                if (!isNew) ToggleRow(tr("Активна"), active.value, { active.value = it })
            }
            if (error.value.isNotEmpty()) Note(error.value, NoteKind.Err)
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp, Alignment.End), Alignment.CenterVertically) {
                PanoButton(tr("Отмена"), onBack, variant = BtnVariant.Ghost)
                CameraEditSaveAction(sla, rtsp, vm, cameraId, name, location, health, active, onBack, error).invoke(this)
            }
        }
    }
}
