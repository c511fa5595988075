package com.dralelio.smartvision.ui.cameras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.cameras
import com.dralelio.smartvision.data.api.createCamera
import com.dralelio.smartvision.data.api.updateCamera
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSwitch
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.theme.Pano
import kotlinx.coroutines.launch

@Composable
fun CameraEditScreen(cameraId: Long, onBack: () -> Unit) {
    val ctx     = LocalContext.current
    val app     = ctx.applicationContext as DralelioApp
    val scope   = rememberCoroutineScope()
    // Zero counts as an existing id here, so only values below zero mean create; for example, -1
    // creates and 0 edits.
    val isEdit  = cameraId >= 0

    var name      by remember { mutableStateOf("") }
    var location  by remember { mutableStateOf("") }
    var rtspUrl   by remember { mutableStateOf("") }
    var healthUrl by remember { mutableStateOf("") }
    // The SLA target is kept as text so the user can type partial numbers; it is parsed only in
    // save().
    var slaText   by remember { mutableStateOf("99.5") }
    var isActive  by remember { mutableStateOf(true) }
    var error     by remember { mutableStateOf<String?>(null) }
    // Set while a save request is running; it changes the button label and blocks a second save()
    // call.
    var loading   by remember { mutableStateOf(false) }
    // Once set it is never cleared on this screen, so every later save() returns at once.
    var loadFailed by remember { mutableStateOf(false) }

    // Загружаем данные камеры для редактирования
    LaunchedEffect(cameraId) {
        // In create mode nothing is loaded, so the form starts blank with SLA "99.5" and the
        // switch on.
        if (!isEdit) return@LaunchedEffect
        // Without an API client the fields stay at their defaults and no error is shown here;
        // save() then reports the missing connection.
        val api = app.api ?: return@LaunchedEffect
        // There is no single-camera fetch here, so the full list is loaded and searched by id. An
        // id missing from the list leaves the fields at their defaults, while isEdit stays true,
        // so saving still updates that id. A failed load is shown, and save then sends nothing,
        // so the blank defaults never overwrite the stored camera.
        val cam = runCatching { api.cameras().firstOrNull { it.id == cameraId } }
            .onFailure { loadFailed = true; error = it.message ?: "Ошибка загрузки" }.getOrNull()
        // cam is null both when the id is absent from the list and when the request failed; the
        // fields are left untouched in both cases.
        if (cam != null) {
            name      = cam.name
            location  = cam.location
            rtspUrl   = cam.rtspUrl
            // A camera with no health URL shows an empty field, and that empty string is what a
            // later save sends back.
            healthUrl = cam.healthUrl ?: ""
            // The stored threshold becomes the editable text, e.g. 99.9 shows as "99.9".
            slaText   = cam.slaThreshold.toString()
            isActive  = cam.isActive
        }
    }

    fun save() {
        if (loadFailed) return
        // Clears any message from an earlier attempt before validating again.
        error = null
        val rtsp = rtspUrl.trim()
        // Only the RTSP URL is required and trimmed; name, location and health URL are sent
        // exactly as typed, empty values included.
        if (rtsp.isEmpty()) { error = "RTSP URL — обязательное поле"; return }
        val api = app.api ?: run { error = "Нет подключения к серверу"; return }
        // A comma is accepted as the decimal separator, so "99,7" becomes 99.7. Empty or
        // unparsable text silently falls back to 99.5, and no range is checked, so "150" is sent
        // as 150.0.
        val slaVal = slaText.replace(',', '.').toDoubleOrNull() ?: 99.5
        // Set before the coroutine starts so a second tap in the same frame is already blocked by
        // the button guard.
        loading = true
        scope.launch {
            try {
                if (isEdit) {
                    api.updateCamera(cameraId, name, location, rtsp, healthUrl, slaVal, isActive)
                } else {
                    api.createCamera(name, location, rtsp, healthUrl, slaVal)
                }
                // Reached only when the request did not throw; on failure the screen stays open
                // with the entered values intact.
                onBack()
            } catch (e: Exception) {
                // The exception message is shown under the form fields, with a fixed fallback when
                // the message is null.
                error = e.message ?: "Ошибка сохранения"
            } finally { loading = false }
        }
    }

    // The form scrolls vertically so all fields stay reachable when the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = Pano.colors.muted,
                    modifier = Modifier.size(20.dp),
                )
            }
            Text(
                if (isEdit) "Редактировать камеру" else "Добавить камеру",
                color = Pano.colors.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        PanoCard {
            FormLabel("Название")
            PanoTextField(
                value = name, onValueChange = { name = it },
                placeholder = "CAM-001",
                modifier = Modifier.fillMaxWidth(),
            )

            FormLabel("Расположение")
            PanoTextField(
                value = location, onValueChange = { location = it },
                placeholder = "Главный вход",
                modifier = Modifier.fillMaxWidth(),
            )

            FormLabel("RTSP URL *")
            PanoTextField(
                value = rtspUrl, onValueChange = { rtspUrl = it },
                placeholder = "rtsp://192.168.1.10:554/stream",
                modifier = Modifier.fillMaxWidth(),
            )

            FormLabel("Health URL (опционально)")
            PanoTextField(
                value = healthUrl, onValueChange = { healthUrl = it },
                placeholder = "http://192.168.1.10/health",
                modifier = Modifier.fillMaxWidth(),
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the SLA field all the width the switch column does not need.
                Column(modifier = Modifier.weight(1f)) {
                    FormLabel("Цель SLA (%)")
                    PanoTextField(
                        value = slaText, onValueChange = { slaText = it },
                        placeholder = "99.5",
                        modifier = Modifier.fillMaxWidth(),
                        keyboardType = KeyboardType.Decimal,
                    )
                }
                Spacer(Modifier.width(16.dp))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    FormLabel("Активна")
                    PanoSwitch(checked = isActive, onCheckedChange = { isActive = it })
                }
            }

            // One message slot serves load, validation and save errors; a newer error replaces the
            // older one.
            error?.let {
                Text(it, color = Pano.colors.red, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            PanoButton(text = "Отмена", onClick = onBack, variant = BtnVariant.Outline)
            Spacer(Modifier.width(10.dp))
            PanoButton(
                text    = when {
                    loading -> "Сохранение…"
                    isEdit  -> "Сохранить"
                    else    -> "Добавить"
                },
                onClick = { if (!loading) save() },
            )
        }
    }
}
