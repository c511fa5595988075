/*
 * Shows one camera's stream full screen: it looks the camera up by id, then draws a header with a
 * status dot, the title and a close button, with the video below. The camera fetch runs as a side
 * effect and writes the `camera` state, which triggers recomposition. Once the camera and api are
 * both present, `stream.state` drives the header dot and the overlay, and `stream.player` feeds
 * the embedded `PlayerView`.
 */
package com.dralelio.smartvision.ui.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.cameras
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.theme.Mono
import com.dralelio.smartvision.ui.theme.Pano

/** Полноэкранный просмотр камеры. */
@Composable
fun VideoFullScreen(cameraId: Long, onClose: () -> Unit) {
    val app = LocalContext.current.applicationContext as DralelioApp
    val api = app.api
    // Грузим камеру по id; при ошибке запроса камера остаётся null.
    var camera by remember { mutableStateOf<Camera?>(null) }
    // Keyed on `cameraId`, so a new id restarts the lookup. The old camera stays shown until the
    // new result is assigned.
    LaunchedEffect(cameraId) {
        camera = if (api == null) null else runCatching {
            // An id missing from the list also yields null, just like a failed request.
            api.cameras().firstOrNull { it.id == cameraId }
        }.getOrNull()
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val cam = camera
        // Leaves only the Box content lambda. While either value is null, only the black
        // background is drawn and the close button is absent.
        if (cam == null || api == null) return@Box
        val stream = rememberCamStream(playSpec(cam, api))
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().background(Color(0xD9000000)).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot is green only for "live" and red for every other state.
                Text("●", color = if (stream.state == "live") Pano.colors.green else Pano.colors.red, fontSize = 10.sp)
                Spacer(Modifier.width(8.dp))
                Text(cam.title, color = Color.White, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = Mono)
                if (cam.location.isNotBlank()) Text(" — ${cam.location}", color = Pano.colors.muted, fontSize = 12.sp)
                // A weighted spacer takes the leftover width, pushing the close button to the
                // right edge.
                Spacer(Modifier.weight(1f))
                PanoButton("✕ Закрыть", onClose, variant = BtnVariant.Outline)
            }
            // Weight 1 gives the video all the height left below the header.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // `factory` builds the view once. `update` reruns on recomposition, so a changed
                // `stream.player` is reattached.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            // Hides the built-in playback controls and keeps the aspect ratio,
                            // letterboxing inside the area. The screen stays on while the view is
                            // attached.
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            setShutterBackgroundColor(android.graphics.Color.BLACK)
                            keepScreenOn = true
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { it.player = stream.player },
                )
                // Declared after the `AndroidView` in the same Box, so this overlay draws on top
                // of the video.
                if (stream.state != "live") {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("📷", color = Color.White.copy(alpha = 0.16f), fontSize = 42.sp)
                        // "offline" gets the no-signal message. Any other non-live state is
                        // treated as still connecting.
                        if (stream.state == "offline") {
                            Text("Камера недоступна.", color = Pano.colors.muted, fontSize = 14.sp, fontFamily = Mono)
                            Text("● Нет сигнала", color = Pano.colors.red, fontSize = 13.sp, fontFamily = Mono)
                        } else {
                            Text("Подключение к потоку…", color = Pano.colors.muted, fontSize = 14.sp, fontFamily = Mono)
                        }
                    }
                }
            }
        }
    }
}
