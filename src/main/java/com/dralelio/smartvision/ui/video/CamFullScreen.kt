/*
 * Shows one camera full screen. The camera is looked up by id in the API camera list. A CamPlayer
 * is built from its mp4 and hls addresses and the auth header, and the video is drawn edge to edge
 * under a top bar. For cameras listed in the boot PTZ ids, a PTZ control is also shown. System
 * bars are hidden while the screen is composed. Until the player reports a frame, a 16:9 test card
 * shows the connection state. The player and PTZ sender are created through remember keys and
 * released in DisposableEffect dispose blocks.
 */
package com.dralelio.smartvision.ui.video

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Camera
import com.dralelio.smartvision.data.api.cameras
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.ptz.PtzPad
import com.dralelio.smartvision.ui.ptz.PtzSender
import com.dralelio.smartvision.ui.ptz.PtzShowButton
import com.dralelio.smartvision.ui.theme.PanoType
import com.dralelio.smartvision.ui.theme.VideoInk
import com.dralelio.smartvision.ui.theme.Mono as mono

@Composable
fun HideSystemBars() {
    val context = LocalContext.current
    // Keyed on Unit, so the bars are hidden once on entering composition and shown again in
    // onDispose when the screen leaves. If the context is not an Activity, the controller is null
    // and every call is skipped.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // A swipe brings the bars back only briefly instead of leaving them visible.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}

@Composable
fun CamFullScreen(camId: Long, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as DralelioApp
    val scope = rememberCoroutineScope()

    var cam by remember { mutableStateOf<Camera?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Find the camera in the list.
    LaunchedEffect(camId) {
        // runCatching turns any failure of the list call into the error text. If the exception has
        // a null message, error stays null and the card keeps its connecting label.
        runCatching { app.api.cameras() }.onSuccess { cs ->
            cam = cs.find { it.id == camId }
            // With no matching id, cam stays null, so no player is ever built and the test card
            // shows the error label.
            if (cam == null) error = tr("Камера не найдена")
        }.onFailure { error = it.message }
    }
    HideSystemBars()

    val c = cam
    // Keyed on the camera id, so the player is built once the camera is found and rebuilt only if
    // that id changes. While cam is null, player is null.
    val player = remember(c?.id) {
        if (c == null) null
        else CamPlayer(
            ctx.applicationContext,
            scope,
            app.api.abs(c.mp4),
            app.api.abs(c.hls),
            app.api.authHeader(),
        )
    }
    // Keyed on the player instance: start runs after each new player is built, and release runs
    // when it is replaced or the screen leaves.
    DisposableEffect(player) {
        player?.start()
        onDispose { player?.release() }
    }

    // Comparing with true makes missing boot data count as no PTZ.
    val hasPtz = app.boot?.ptzIds?.contains(camId) == true
    // Starts from the stored preference. Both toggles below write back to it, so the choice
    // carries over to the next time the screen opens.
    var ptzOpen by remember { mutableStateOf(PtzPref.open(ctx)) }
    // Rebuilt when camId or hasPtz changes, and the previous sender is closed by the dispose on
    // the next line.
    val sender = remember(camId, hasPtz) { if (hasPtz) PtzSender(scope, { app.api }, camId) else null }
    DisposableEffect(sender) { onDispose { sender?.close() } }

    // Drives both the test card sizing and where the PTZ control is anchored.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Video fills the whole screen.
        if (player != null) VideoSurface(player.player, false, Modifier.fillMaxSize())

        // 16:9 frame for the test card.
        if (player == null || !player.hasFrame) {
            // In landscape the card fills the height and matches height first, so a 360dp-tall
            // screen gives a 640dp-wide card. In portrait it fills the width, so 360dp wide gives
            // about 202dp tall.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .then(if (landscape) Modifier.fillMaxHeight() else Modifier.fillMaxWidth())
                    .aspectRatio(16f / 9f, matchHeightConstraintsFirst = landscape)
            ) {
                TestCard(
                    text = when {
                        // Checked first, so a lookup failure wins over the player states.
                        error != null -> tr("Нет камеры")
                        player == null -> tr("Подключение")
                        // Retry only changes the label; the card stays up until a frame arrives.
                        player.state == CamState.Retry -> tr("Жду поток")
                        else -> tr("Подключение")
                    },
                )
            }
        }

        // Top bar
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xD9000000))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot shows live only after the player has a frame, not merely when it is
            // connected.
            StatusDot(if (player?.hasFrame == true) VideoInk.live else VideoInk.offline, size = 12.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // Until the camera loads, the title falls back to a label built from the requested
                // id.
                Text(c?.title ?: tr("Камера {camId}", "camId" to camId), color = Color.White,
                    fontSize = 15.sp, fontFamily = mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val loc = c?.location.orEmpty()
                if (loc.isNotBlank()) {
                    Text(loc, color = VideoInk.dim, maxLines = 1, style = PanoType.small)
                }
            }
            Text(tr("Закрыть"),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0x4DFFFFFF), RoundedCornerShape(8.dp))
                    .clickableNoRipple(onBack)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White, style = PanoType.buttonSmall)
        }

        // PTZ overlay: anchored bottom-end in portrait, vertically centered
        // at the end in landscape.
        if (sender != null && player?.hasFrame == true) {
            // The control appears only once a frame has arrived, so it stays hidden over the test
            // card.
            Box(
                Modifier.align(if (landscape) Alignment.CenterEnd else Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 20.dp),
            ) {
                // Hiding and showing both update the local state and the stored preference
                // together.
                if (ptzOpen) PtzPad(
                    sender = sender,
                    onHide = { ptzOpen = false; PtzPref.set(ctx, false) },
                    modifier = if (landscape) Modifier.alpha(0.85f) else Modifier,
                )
                else PtzShowButton(onClick = { ptzOpen = true; PtzPref.set(ctx, true) })
            }
        }
    }
}

/** Simple clickable without ripple. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    this.pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
