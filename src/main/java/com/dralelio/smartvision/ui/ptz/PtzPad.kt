/*
 * Builds a hold-to-move PTZ control pad in Compose: a 3×3 grid of direction keys with stop in the
 * centre, a column with zoom in, zoom out and hide keys, and a status line read from the sender.
 * Each PtzKey installs ptzKeyPressHandler, which runs handlePress on every press. On press the key
 * marks itself hot and a coroutine resends its direction every PTZ_REPEAT_MS. On release that
 * coroutine is cancelled and stop is sent. The single hot value in PtzPad is the only state the
 * keys share, and it decides which key is filled and which glyph is drawn hot.
 */
package com.dralelio.smartvision.ui.ptz

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.theme.PtzInk
import com.dralelio.smartvision.ui.theme.Mono as mono
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Повторяет направление, пока кнопка нажата (~каждые 1.2 с). */
private suspend fun CoroutineScope.repeatMove(sender: PtzSender, dir: String) {
    // The loop ends only through cancellation, and delay is also a cancellation point. The first
    // move goes out at once, then again at 1200 ms, 2400 ms and so on while the key is held.
    while (isActive) {
        sender.move(dir)
        delay(PTZ_REPEAT_MS)
    }
}

/**
 * Привод «нажал → едет, отпустил → стоп». Пока кнопка нажата, направление
 * повторяется; [onHot] получает направление при нажатии и null при отпускании.
 * Команды уходят через [sender].
 */
suspend fun handlePress(
    scope: PressGestureScope,
    onHot: (String?) -> Unit,
    dir: String,
    sender: PtzSender,
    parentScope: CoroutineScope,
) {
    // Marking the key hot first means the highlight appears before any command is queued.
    onHot(dir)
    // The stop key sends one stop and never repeats, but it still waits for release so its
    // highlight lasts while it is held.
    if (dir == "stop") {
        sender.stop()
        scope.tryAwaitRelease()
        onHot(null)
        return
    }
    // The repeater runs in the key's own scope rather than in the gesture coroutine, so it keeps
    // sending while tryAwaitRelease is suspended. It must be cancelled explicitly.
    val repeater = parentScope.launch { repeatMove(sender, dir) }
    try {
        scope.tryAwaitRelease()
    } finally {
        repeater.cancel()
        // The sender's stop also clears any move still queued, so a repeat that fired just before
        // release cannot follow the stop.
        sender.stop()
    }
    // tryAwaitRelease returns on both a normal release and a cancelled gesture, so the highlight
    // is cleared in either case.
    onHot(null)
}

/** The press handler a key hands to detectTapGestures: each press runs [handlePress]. */
fun ptzKeyPressHandler(
    onHot: (String?) -> Unit,
    dir: String,
    sender: PtzSender,
    scope: CoroutineScope,
): suspend PressGestureScope.(Offset) -> Unit = { handlePress(this, onHot, dir, sender, scope) }

/** Период повтора команды, пока клавиша удержана. */
const val PTZ_REPEAT_MS = 1200L

/**
 * The list is in row-major order so that chunked(3) lays it out as the 3×3 grid. Each angle
 * rotates a dart that points up at 0°, for example "downleft" at -135°. The angle given for "stop"
 * is never drawn.
 */
private val ARROWS = listOf(
    "upleft" to -45f, "up" to 0f, "upright" to 45f,
    "left" to -90f, "stop" to 0f, "right" to 90f,
    "downleft" to -135f, "down" to 180f, "downright" to 135f,
)

/**
 * Accessibility labels keyed by the same strings that are sent as commands. A key missing from
 * this map is announced by its raw direction string.
 */
private val NAMES = mapOf(
    "upleft" to tr("Повернуть влево вверх"), "up" to tr("Повернуть вверх"),
    "upright" to tr("Повернуть вправо вверх"),
    "left" to tr("Повернуть влево"), "stop" to tr("Стоп"),
    "right" to tr("Повернуть вправо"),
    "downleft" to tr("Повернуть влево вниз"), "down" to tr("Повернуть вниз"),
    "downright" to tr("Повернуть вправо вниз"),
    "zoom_in" to tr("Приблизить"), "zoom_out" to tr("Отдалить"))

/**
 * PTZ-пульт: 8 направлений поворота (стрелки по углам), zoom справа,
 * центр — стоп. Заливка только у удержанной клавиши. Дротики — силуэты;
 * стоп — квадрат; zoom — +/−.
 *
 * Управление — удержание клавиши. [onHide] убирает пульт совсем (вернуть —
 * кнопкой «PTZ»).
 */
@Composable
fun PtzPad(
    sender: PtzSender,
    onHide: () -> Unit,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
) {
    // Only one key can be hot at a time. The latest press sets it, and the release of any key
    // resets it to null.
    var hot by remember { mutableStateOf<String?>(null) }
    Column(
        modifier.clip(RoundedCornerShape(10.dp)).background(PtzInk.bg)
            .border(1.dp, PtzInk.line, RoundedCornerShape(10.dp))
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Splits the nine entries into three rows of three.
                ARROWS.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        row.forEach { (dir, deg) ->
                            PtzKey(dir, size, dir == hot, sender, {
                                hot = it
                            }) {
                                if (dir == "stop") StopGlyph(dir == hot) else Dart(deg, dir == hot)
                            }
                        }
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Zoom keys are 0.9 of the key size, so 44 dp gives 39.6 dp. Their strings go
                // through the same move and stop path as the directions.
                PtzKey("zoom_in", size * 0.9f, "zoom_in" == hot, sender, {
                    hot = it
                }) { Plus(true, "zoom_in" == hot) }
                PtzKey("zoom_out", size * 0.9f, "zoom_out" == hot, sender, {
                    hot = it
                }) { Plus(false, "zoom_out" == hot) }
                // The hide key uses onTap instead of the press handler, so it sends no PTZ
                // command.
                Box(
                    Modifier.size(size * 0.9f).clip(RoundedCornerShape(6.dp))
                        .border(1.dp, PtzInk.dim, RoundedCornerShape(6.dp))
                        .semantics(mergeDescendants = false) {
                            contentDescription = tr("Убрать пульт"); role = Role.Button
                        }
                        .pointerInput(Unit) { detectTapGestures(onTap = { onHide() }) },
                    contentAlignment = Alignment.Center
                ) { Cross() }
            }
        }
        // Статус отправителя; при ошибке — цветом bad.
        Text(
            sender.status,
            color = if (sender.bad) PtzInk.bad else PtzInk.glow,
            fontSize = 9.5.sp, fontFamily = mono, letterSpacing = 1.1.sp
        )
    }
}

/** Одна клавиша пульта: удержание обрабатывается через onPress. */
@Composable
private fun PtzKey(
    dir: String,
    size: Dp,
    selected: Boolean,
    sender: PtzSender,
    onHot: (String?) -> Unit,
    content: @Composable () -> Unit,
) {
    // This scope is tied to this key's place in composition, so a running repeater is cancelled if
    // the key leaves composition.
    val scope = rememberCoroutineScope()
    Box(
        Modifier.size(size).clip(RoundedCornerShape(6.dp))
            .background(if (selected) PtzInk.dim else Color.Transparent)
            .border(1.dp, if (selected) PtzInk.glow else PtzInk.line, RoundedCornerShape(6.dp))
            .semantics(mergeDescendants = false) {
                contentDescription = NAMES[dir] ?: dir; role = Role.Button
            }
            .pointerInput(dir) {
                detectTapGestures(onPress = ptzKeyPressHandler(onHot, dir, sender, scope))
            },
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
private fun Dart(deg: Float, hot: Boolean) {
    // The dart is drawn pointing up, and rotate turns it about the canvas centre by the angle from
    // ARROWS.
    Canvas(Modifier.size(18.dp).rotate(deg)) {
        val w = size.width; val h = size.height
        val p = Path().apply {
            // The tip sits at the top centre, the two back corners sit at the bottom edges, and
            // the point at 0.75 height forms the notch that gives the silhouette its arrowhead
            // shape.
            moveTo(w * 0.5f, h * 0.03f); lineTo(w * 0.94f, h * 0.97f)
            lineTo(w * 0.5f, h * 0.75f); lineTo(w * 0.06f, h * 0.97f); close()
        }
        drawPath(p, if (hot) PtzInk.hot else PtzInk.glow)
    }
}

/** Стоп — квадрат поменьше по центру (визуально мельче стрелок). */
@Composable
private fun StopGlyph(hot: Boolean) {
    Canvas(Modifier.size(10.dp)) { drawRect(if (hot) PtzInk.hot else PtzInk.glow) }
}

@Composable
private fun Plus(vertical: Boolean, hot: Boolean) {
    Canvas(Modifier.size(16.dp)) {
        // The stroke width is converted from dp to pixels so the line thickness stays the same
        // across screen densities.
        val c = if (hot) PtzInk.hot else PtzInk.glow; val t = 2.dp.toPx()
        // The horizontal bar is always drawn. Adding the vertical bar turns it into "+" for zoom
        // in, and without it the glyph is "−" for zoom out.
        drawLine(c, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), t)
        if (vertical) drawLine(c, Offset(size.width / 2, 0f), Offset(size.width / 2, size.height), t)
    }
}

/** «✕» убрать пульт. */
@Composable
private fun Cross() {
    Canvas(Modifier.size(12.dp)) {
        val t = 1.6.dp.toPx()
        // Two diagonals corner to corner form the ✕ in the dim colour.
        drawLine(PtzInk.dim, Offset.Zero, Offset(size.width, size.height), t)
        drawLine(PtzInk.dim, Offset(size.width, 0f), Offset(0f, size.height), t)
    }
}

/** Кнопка «PTZ»: показать PTZ-пульт. */
@Composable
fun PtzShowButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A tap here only calls onClick, so showing the pad again is left to the caller.
    Box(
        modifier.clip(RoundedCornerShape(6.dp))
            .background(PtzInk.bg)
            .border(1.dp, PtzInk.line, RoundedCornerShape(6.dp))
            .semantics(mergeDescendants = false) {
                contentDescription = tr("Показать пульт поворота"); role = Role.Button
            }
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text("PTZ", color = PtzInk.glow, fontSize = 11.sp, fontFamily = mono, letterSpacing = 1.5.sp)
    }
}
