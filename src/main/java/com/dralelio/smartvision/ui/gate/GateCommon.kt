/*
 * Shared Compose pieces for the gate screens: server status strings become badge tones and texts,
 * plates get a fixed-style sign, and small widgets cover camera gaps, weekday toggles and time and
 * date input. GateOpenButton keeps all its state locally. A tap in Idle shows a ConfirmDialog, and
 * confirming sets Busy and launches the API call in the composable's scope. The result sets Done
 * or Fail, and a LaunchedEffect keyed on that state returns everything to Idle after GATE_BACK_MS.
 * In Done, a green bar shrinks over the relay pulse length reported by the server.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.data.api.gateOpen
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import com.dralelio.smartvision.ui.theme.PlateInk
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// После успеха/ошибки кнопка сама возвращается в покой через это время.
private const val GATE_BACK_MS = 4_000L

/**
 * Only "ok" and "no" are recognised. Any other string, including an empty one, falls back to
 * Muted.
 */
fun decisionTone(tone: String): Tone = when (tone) {
    "ok" -> Tone.Green
    "no" -> Tone.Red
    else -> Tone.Muted
}

/**
 * Текст + Tone плашки состояния поста. `null` — особой плашки нет.
 */
fun stateBadge(state: String): Pair<String, Tone>? = when (state) {
    "broken" -> tr("реле не отвечает") to Tone.Red
    "off" -> trp("пост", "выключен") to Tone.Muted
    "norelay" -> tr("реле не настроено") to Tone.Amber
    else -> null
}

// Автомобильный номерной знак: тёмный фон PlateInk, пустой номер — приглушённая плашка с «·».
@Composable
fun PlateSign(plate: String, red: Boolean = false, modifier: Modifier = Modifier) {
    val c = Pano.colors
    // Whitespace-only plates count as unknown too, so they show "·" on the muted card background
    // instead of blank space.
    val unknown = plate.isBlank()
    // The red flag takes priority for the border only. Fill and text colour still follow the
    // unknown/known split, so an unknown plate marked red keeps the muted fill.
    Text(
        text = if (unknown) "·" else plate,
        color = if (unknown) c.muted else PlateInk.text,
        style = PanoType.plateValue.copy(fontSize = 15.sp),
        textAlign = TextAlign.Center,
        maxLines = 1,
        modifier = modifier
            .widthIn(min = 112.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (unknown) c.card2 else PlateInk.bg)
            .border(1.5.dp, if (red) c.red else if (unknown) c.border else PlateInk.edge, RoundedCornerShape(5.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * «Открыть шлагбаум»: подтверждение → отправить → показать результат.
 * При Done под кнопкой узкая полоска дотухает — за длину импульса реле с бэкенда.
 */
@Composable
fun GateOpenButton(
    checkpointId: Long,
    name: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    /** Вызывается, когда КПП открыт. */
    onOpened: () -> Unit = {},
) {
    val c = Pano.colors
    val scope = rememberCoroutineScope()

    // This value drives the label, the variant, the loading spinner and the progress bar. Only
    // Idle accepts a tap.
    var state by remember { mutableStateOf(OpenState.Idle) }
    // Holds the message shown under the button. It is set only by the ApiError branch and cleared
    // both when a command is sent and when the button resets.
    var error by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    // Fraction of the button width covered by the Done bar. It runs from 1 down to 0.
    val bar = remember { Animatable(0f) }

    // По успеху ИЛИ ошибке кнопка возвращается в покой через GATE_BACK_MS.
    LaunchedEffect(state) {
        // Because the effect is keyed on state, each change cancels the pending delay, so the
        // countdown starts from the latest entry into Done or Fail. Snapping bar to 0 stops a
        // drain still running; with a 10 s pulse, the bar is cut off at 4 s.
        if (state == OpenState.Done || state == OpenState.Fail) {
            delay(GATE_BACK_MS)
            state = OpenState.Idle
            error = null
            bar.snapTo(0f)
        }
    }

    Column(modifier) {
        Box(contentAlignment = Alignment.TopStart) {
            PanoButton(
                text = when (state) {
                    OpenState.Idle -> tr("Открыть")
                    OpenState.Busy -> tr("Команда")
                    OpenState.Done -> tr("Открыто")
                    OpenState.Fail -> tr("Не вышло")
                },
                onClick = { if (state == OpenState.Idle) confirm = true },
                variant = when {
                    // The Fail and Done variants override primary. The primary flag only picks
                    // between Primary and Tinted while Idle or Busy.
                    state == OpenState.Fail -> BtnVariant.Danger
                    state == OpenState.Done -> BtnVariant.Success
                    primary -> BtnVariant.Primary
                    else -> BtnVariant.Tinted
                },
                icon = PanoIcons.lock,
                loading = state == OpenState.Busy,
                fullWidth = primary,
            )
            if (state == OpenState.Done) {
                // fillMaxWidth takes bar.value as a fraction, so the strip shrinks toward the left
                // edge as the animation runs.
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth(bar.value).height(3.dp)
                        .clip(RoundedCornerShape(2.dp)).background(c.green),
                )
            }
        }
        error?.let {
            Text(it, color = c.red, style = PanoType.small, maxLines = 2, overflow =
                TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        }
    }

    if (confirm) {
        ConfirmDialog(
            title = tr("Открыть шлагбаум?"),
            body = tr("{name}: команда уйдёт на реле, в журнал запишется ваше имя.", "name" to name),
            confirmLabel = tr("Открыть"),
            onConfirm = {
                state = OpenState.Busy; error = null
                scope.launch {
                    try {
                        // This call suspends inside scope, which belongs to this composable, so
                        // leaving the composition cancels it.
                        val r = DralelioApp.instance.api.gateOpen(checkpointId)
                        state = OpenState.Done
                        // onOpened runs before the bar animation, so callers hear of the opening
                        // at once rather than after the pulse ends.
                        onOpened()
                        bar.snapTo(1f)
                        // The duration is pulseSec in milliseconds, clamped to 200–10000. For
                        // example, 0.5 s gives 500 ms, 0.05 s gives 200 ms and 30 s gives 10000
                        // ms.
                        bar.animateTo(
                            0f,
                            tween((r.pulseSec * 1000).toInt().coerceIn(200, 10000), easing = LinearEasing),
                        )
                    } catch (_: ApiUnauthorized) {
                        // Unauthorized and suspended responses are caught before the general
                        // ApiError branch. They return to Idle with no error text, so the button
                        // does not enter Fail.
                        state = OpenState.Idle
                    } catch (e: ApiSuspended) {
                        state = OpenState.Idle
                    } catch (e: ApiError) {
                        // A null message leaves error null. The button still shows Fail, but no
                        // text appears beneath it.
                        error = e.message
                        state = OpenState.Fail
                    }
                }
            },
            onDismiss = { confirm = false },
        )
    }
}

@Composable
fun MissingCamera(text: String, modifier: Modifier = Modifier) {
    val c = Pano.colors
    // A fixed 44 dp muted strip drawn where a camera view would be, with the text centred.
    Box(
        modifier
            .fillMaxWidth().height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(c.card2)
            .border(1.dp, c.border, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = c.muted, style = PanoType.small)
    }
}

/** One day of a week mask ("Пн"…"Вс"): lit when [on]; a tap flips it through [onClick]. */
@Composable
fun DayToggle(label: String, on: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = Pano.colors
    // Role.Checkbox lets accessibility services announce the day as a toggle. The on/off look
    // comes entirely from the caller's on value.
    Text(
        label,
        color = if (on) c.accent else c.muted,
        style = PanoType.buttonSmall,
        textAlign = TextAlign.Center,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (on) c.accentTint else c.card2)
            .border(1.dp, if (on) c.accent else c.border, RoundedCornerShape(6.dp))
            .clickable(role = Role.Checkbox, onClick = onClick)
            .padding(vertical = 8.dp),
    )
}

/** A time of day "ЧЧ:ММ" as the server stores it; only digits and the colon are kept. */
@Composable
fun TimeField(value: String, placeholder: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Filtering runs before take(5), so stray characters do not use up length: "12:3a4" becomes
    // "12:34". Ranges are not checked, so "99:99" passes through.
    PanoTextField(value, { onChange(it.filter { ch -> ch.isDigit() || ch == ':' }.take(5)) }, modifier,
        placeholder = placeholder, mono = true)
}

/** A date "ГГГГ-ММ-ДД" as the server stores it; empty means no bound. */
@Composable
fun DateField(value: String, placeholder: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // As with TimeField, characters are filtered first and then cut to 10. Digit and dash order is
    // not checked, so "12ab-3" becomes "12-3".
    PanoTextField(value, { onChange(it.filter { ch -> ch.isDigit() || ch == '-' }.take(10)) }, modifier,
        placeholder = placeholder, mono = true)
}
