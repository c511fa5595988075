package com.dralelio.smartvision.ui.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** Video of a RecorderChannel; shows a test card until the first frame arrives. */
@Composable
fun RecorderFrame(channel: RecorderChannel, modifier: Modifier = Modifier) {
    val player = channel.player
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(Color.Black)) {
        if (player != null) VideoSurface(player.player, false, Modifier.fillMaxSize())
        // The video surface stays under the card, so the first frame shows as soon as hasFrame
        // turns true.
        if (player == null || !player.hasFrame) {
            // A label from the channel wins; otherwise the card tells connecting from no player.
            TestCard(channel.tv ?: if (player != null) tr("ПОДКЛЮЧЕНИЕ") else "NO SIGNAL")
        }
    }
}

@Composable
fun RecorderVideoSheet(
    trackerId: Long, title: String, channels: Int, online: Boolean, onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as DralelioApp
    val scope = rememberCoroutineScope()
    // Remembered per tracker, so switching trackerId builds a new channel; the api is read through a
    // lambda at each use.
    val channel = remember(trackerId) { RecorderChannel(ctx, scope, { app.api }, trackerId) }
    // Keyed on trackerId only, so a later change of online does not start the stream; an offline
    // device is never started on this sheet.
    LaunchedEffect(trackerId) { if (online) channel.start(1) }
    // Stops the stream when the sheet leaves or the tracker changes.
    DisposableEffect(trackerId) { onDispose { channel.stop() } }
    val c = Pano.colors

    PanoSheet(tr("Видео · {title}", "title" to title), onClose, scrollable = true) {
        ChipRow {
            // Channels are numbered from 1; zero channels gives no chips.
            for (n in 1..channels) {
                PanoChip(tr("Кан. {n}", "n" to n), channel.ch == n,
                    { channel.switchChannel(n) }, enabled = online)
            }
        }
        RecorderFrame(channel, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Text(
            channel.line.ifBlank { if (online) "" else tr("Прибор не на связи: видео запросить нельзя") },
            color = c.muted, style = PanoType.mono12,
        )
        ToggleRow("HD", channel.hd, { channel.setHdMode(it) },
            tr("Основной поток: чётче, но тяжелее для мобильного канала машины"),
            enabled = online)
        Note(
            tr("Первый кадр появляется через 10…20 с: регистратор дозванивается, первый фрагмент ждёт опорный кадр. Долго «жду поток»: проверьте, подключена ли камера к этому каналу."),
        )
    }
}
