/*
 * Builds the sign-in screen as Compose UI: a form for server address, user name and password, a
 * sign-in button, and a pill that reports whether the server can be reached. LoginScreen owns all
 * form state as remembered MutableState objects and passes them down to LoginCardContent,
 * LoginCard and submit. submit validates the address, runs app.signIn in the screen's coroutine
 * scope and writes the outcome back into the error, errKind, waitSec and busy states. Two effects
 * read that shared state: a server ping loop keyed on the address and pingTick, and a rate-limit
 * countdown keyed on waitSec. LoginNetworkCallback and the pill both bump pingTick, which restarts
 * the ping loop.
 */
package com.dralelio.smartvision.ui.login

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.AuthStore
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.data.api.AuthApi
import com.dralelio.smartvision.data.api.LoginError
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PulseDot
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Mono as mono
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Server connection state shown by the pill under the form. */
private enum class Link { Checking, Up, Down, NoNet }

/**
 * Entry composable; initialUser pre-fills the name field and initialError is shown in the card
 * until an edit or a submit clears it.
 */
@Composable
fun LoginScreen(initialUser: String, initialError: String?) {
    // The cast assumes the application object is DralelioApp; any other Application type throws
    // ClassCastException here.
    val app = LocalContext.current.applicationContext as DralelioApp
    val c = Pano.colors
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val passFocus = remember { FocusRequester() }
    val url = remember { mutableStateOf(app.store.serverUrl) }
    // The server field starts hidden when the stored address equals the default one; submit
    // reveals it when the address fails validation.
    val showServer = remember {
        mutableStateOf(app.store.serverUrl.trimEnd(*charArrayOf()) != "https://server.example")
    }
    val user = remember { mutableStateOf(initialUser) }
    val pass = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(initialError) }
    // Records which error kind is shown, so a field can be marked invalid and edits know which
    // errors to clear.
    val errKind = remember { mutableStateOf<LoginError.Kind?>(null) }
    // Seconds left before another sign-in is allowed; 0 means no lockout.
    val waitSec = remember { mutableIntStateOf(0) }
    val link = remember { mutableStateOf(Link.Checking) }
    val latency = remember { mutableStateOf(0L) }
    // Bumped by the pill and by the network callback; its only job is to change a key of the ping
    // effect so the effect restarts.
    val pingTick = remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current

    // Проверка связи с сервером: при смене адреса и по сигналу сети.
    LaunchedEffect(url.value, pingTick.intValue) {
        // The effect restarts on every change to the address, so this pause lets typing settle:
        // each keystroke cancels the pending wait before any ping is sent.
        delay(600)
        // The loop body runs once; it repeats only while the server answers, so a Down or NoNet
        // result stays until pingTick or the address changes.
        while (true) {
            if (!hasNetwork(ctx)) {
                link.value = Link.NoNet
            } else {
                link.value = Link.Checking
                val base = AuthStore.normalizeUrl(url.value)
                try {
                    // AuthApi.ping returns the latency that the pill shows next to the Up state.
                    latency.value = AuthApi.ping(base)
                    link.value = Link.Up
                } catch (e: CancellationException) {
                    // A new address or network signal restarts the check; that is no failure.
                    throw e
                } catch (e: Exception) {
                    // Any other failure, whether network error or bad response, shows as Down
                    // rather than crashing the effect.
                    link.value = Link.Down
                }
            }
            // Пока сервер на связи, повторяем проверку раз в минуту.
            if (link.value != Link.Up) break
            delay(60_000)
        }
    }

    // Обратный отсчёт блокировки после слишком частых попыток входа.
    LaunchedEffect(waitSec.intValue) {
        // Each decrement changes the effect's key, so the effect restarts and waits again; with 3
        // the value steps 3, 2, 1, 0 over about three seconds and then stops.
        if (waitSec.intValue > 0) {
            delay(1000)
            waitSec.intValue -= 1
        }
    }

    // Следим за сетью: её появление перезапускает проверку связи.
    DisposableEffect(Unit) {
        // Registered once for the life of this composition and unregistered in onDispose, so the
        // callback does not outlive the screen.
        val cm = ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as android.net.ConnectivityManager
        val cb = LoginNetworkCallback(pingTick)
        // runCatching swallows any exception from registering or unregistering; the screen then
        // only loses its automatic re-ping on network changes.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
        onDispose { runCatching { cm.unregisterNetworkCallback(cb) } }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(c.bg)) {
        LoginBackdrop()
        // Compact layout below 520 dp of available height: the brand and the network pill are
        // hidden and the title shrinks from 22 sp to 18 sp.
        val shortHeight = maxHeight < 520.dp

        val mod = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
        Column(mod, horizontalAlignment = Alignment.CenterHorizontally) {
            // The minimum height makes the spaced arrangement centre the blocks vertically when
            // they fit, while the parent scroll takes over when they do not; an 800 dp box gives a
            // 752 dp minimum.
            Column(
                Modifier.widthIn(max = 380.dp).fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight - 48.dp).padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            ) {
                // Бренд: на короткой высоте (клавиатура) скрываем.
                AnimatedVisibility(visible = !shortHeight, enter = fadeIn(), exit = fadeOut()) { BrandMark() }

                // The indexes set the cascade order; each one adds 40 ms of delay to its block's
                // entrance.
                Staged(1) {
                    Text(
                        tr("Вход"), color = c.text,
                        fontSize = if (shortHeight) 18.sp else 22.sp, fontWeight = FontWeight(600),
                    )
                }
                Staged(2) { Text(tr("Войдите, чтобы продолжить"), color = c.muted, style = PanoType.note) }

                Staged(3) {
                    // All form state goes in as MutableState objects, so the card reads and writes
                    // the same values that submit and the effects use.
                    LoginCardContent(passFocus, focus, scope, app, url, errKind, error, showServer, user, pass, busy, waitSec)
                }

                Staged(4) {
                    // During a lockout the label shows the remaining seconds, and submit ignores
                    // taps until waitSec returns to 0.
                    PanoButton(
                        if (waitSec.intValue > 0) tr("Повторите через {sec} с", "sec" to waitSec.intValue) else tr("Войти"),
                        { submit(focus, scope, busy, waitSec, url, error, errKind, showServer, app, user, pass, passFocus) },
                    )
                }

                // Пилюля сети не на короткой высоте.
                AnimatedVisibility(visible = !shortHeight, enter = fadeIn(), exit = fadeOut()) {
                    // Tapping the pill in any state bumps pingTick and restarts the server check
                    // at once, even when the server is already up.
                    LinkPill(link.value, latency.value) { pingTick.intValue += 1 }
                }

                Staged(6) { Text(tr("Доступ выдаёт администратор"), color = Pano.colors.muted, style = PanoType.note) }
            }
        }
    }
}

/**
 * Каскад входа: блок «выезжает» снизу с небольшой задержкой по индексу.
 * При reduced-motion стоит сразу целиком, без перемещения.
 */
@Composable
private fun Staged(index: Int, content: @Composable () -> Unit) {
    // Reduced motion starts the block fully visible and skips the animation, so content never
    // waits on a delay.
    val reduced = Pano.reducedMotion
    // Remembered without a key, so the entrance plays once per time this block enters composition
    // and does not replay on recomposition.
    val a = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (reduced) return@LaunchedEffect
        // Index 4 waits 160 ms before its 260 ms fade and slide begins.
        delay(index * 40L)
        a.animateTo(1f, animationSpec = tween(260, easing = FastOutSlowInEasing))
    }
    Box(
        Modifier.graphicsLayer {
            alpha = a.value
            // The block starts 8 dp low and rises as alpha grows; at a value of 0.5 it is 4 dp low
            // and half transparent.
            translationY = (1f - a.value) * 8.dp.toPx()
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
private fun BrandMark() {
    val c = Pano.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A transparent ambient colour with an accent spot colour gives the tile a coloured glow
        // rather than a grey shadow; the infinite gradient end runs the gradient diagonally across
        // the whole tile.
        Box(
            Modifier.size(48.dp).shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(12.dp),
                ambientColor = androidx.compose.ui.graphics.Color.Transparent,
                spotColor = c.accent,
            ).clip(RoundedCornerShape(12.dp)).background(
                Brush.linearGradient(
                    listOf(c.accent, c.purple),
                    start = androidx.compose.ui.geometry.Offset.Zero,
                    end = androidx.compose.ui.geometry.Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                ),
            ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(PanoIcons.logo, null, modifier = Modifier.size(26.dp), tint = androidx.compose.ui.graphics.Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text("Northwind", color = c.text, fontSize = 14.sp, fontWeight = FontWeight(600), fontFamily = mono, lineHeight = 16.sp)
            Text("Camera Suite", color = c.muted, fontSize = 14.sp, fontWeight = FontWeight(600), fontFamily = mono, lineHeight = 16.sp)
        }
    }
}

/**
 * Stateless form: it only renders values and reports edits through callbacks, so LoginCardContent
 * decides what each edit clears.
 */
@Composable
private fun LoginCard(
    url: String,
    onUrl: (String) -> Unit,
    showServer: Boolean,
    user: String,
    onUser: (String) -> Unit,
    pass: String,
    onPass: (String) -> Unit,
    error: String?,
    errKind: LoginError.Kind?,
    busy: Boolean,
    passFocus: FocusRequester,
    onSubmit: () -> Unit,
    onResetUrl: () -> Unit,
) {
    val c = Pano.colors
    val shape = RoundedCornerShape(12.dp)
    // Dark themes get a slightly higher elevation, 3 dp against 2 dp.
    val elev = if (c.isDark) 3.dp else 2.dp
    Column(
        Modifier.fillMaxWidth()
            .shadow(elev, shape, ambientColor = c.shadowAmbient, spotColor = c.shadowSpot)
            .clip(shape)
            .background(c.card)
            .border(1.dp, c.border, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Hiding the server block keeps the stored address in use; submit still validates it and
        // reveals the block on failure.
        AnimatedVisibility(visible = showServer) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FormLabel(tr("Адрес сервера"))
                // The address field is marked invalid only for a BadUrl error, and all fields are
                // disabled while busy so values cannot change during a sign-in.
                PanoTextField(
                    url, onUrl, placeholder = "https://server.example",
                    keyboardType = KeyboardType.Uri,
                    invalid = errKind == LoginError.Kind.BadUrl, enabled = !busy, mono = true,
                )
                // The reset button appears only while the field differs from the default address;
                // pressing it sets DEFAULT_BASE through onResetUrl.
                if (url.trimEnd(*charArrayOf()) != "https://server.example") {
                    PanoButton(
                        tr("Вернуть по умолчанию"), onResetUrl,
                        Modifier, BtnVariant.Ghost, true,
                    )
                }
            }
        }
        FormLabel(tr(""))
        PanoTextField(
            user, onUser, placeholder = tr(""), keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Next, onImeAction = { runCatching { passFocus.requestFocus() } },
            enabled = !busy,
        )
        FormLabel(tr(""))
        PanoTextField(
            pass, onPass, modifier = Modifier.focusRequester(passFocus),
            placeholder = tr(""), password = true,
            imeAction = ImeAction.Done, onImeAction = onSubmit,
            invalid = errKind == LoginError.Kind.BadCredentials, enabled = !busy,
        )
        // Nothing is shown for null or blank errors, so clearing error.value removes the row.
        if (!error.isNullOrBlank()) {
            Row(
                Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(PanoIcons.alert, null, modifier = Modifier.size(16.dp).padding(top = 2.dp), tint = c.red)
                Text(error, color = c.red, style = PanoType.note)
            }
        }
    }
}

@Composable
private fun LinkPill(link: Link, ms: Long, onRetry: () -> Unit) {
    val c = Pano.colors
    // Down and NoNet share the amber colours and differ only in their text.
    val (bg, border, dot) = when (link) {
        Link.Checking -> Triple(c.card2, c.border2, c.muted)
        Link.Up -> Triple(c.greenTint, c.greenEdge, c.green)
        Link.Down, Link.NoNet -> Triple(c.amberTint, c.amberEdge, c.amber)
    }
    val text = when (link) {
        Link.Checking -> tr("Проверяем связь с сервером")
        Link.Up -> tr("Сервер на связи · {latency} мс", "latency" to ms)
        Link.Down -> tr("Нет связи с сервером · повторить")
        Link.NoNet -> tr("Нет подключения к интернету")
    }
    Row(
        Modifier
            .clip(CircleShape).background(bg).border(1.dp, border, CircleShape)
            .clickable { onRetry() }
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Only the Up state pulses; the other states show a still 6 dp dot.
        if (link == Link.Up) PulseDot(dot) else StatusDot(dot, size = 6.dp)
        Text(text, color = dot, fontSize = 11.sp, fontFamily = mono)
    }
}

/**
 * Фон экрана: едва заметный неоновый блеск сверху + тонкая сетка поверх.
 */
@Composable
private fun LoginBackdrop() {
    // Draws a soft glow at the top and bottom right plus a faint grid behind the whole screen; the
    // grid fades in over 400 ms unless reduced motion is on.
    val c = Pano.colors
    // Сетка проявляется за 400 мс, а не появляется сразу.
    val reduced = Pano.reducedMotion
    val gridReveal = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(Unit) { if (!reduced) gridReveal.animateTo(1f, tween(400)) }
    // The cache block computes pixel sizes once per size change; gridReveal is read inside
    // onDrawBehind, so animation frames only redraw.
    Box(Modifier.fillMaxSize().drawWithCache {
        val w = size.width
        val h = size.height
        val step = 44.dp.toPx()
        val stroke = 1.dp.toPx()
        onDrawBehind {
            // Эллипс: круговой радиальный градиент радиуса rx, сжатый по вертикали до ry.
            fun glow(cx: Float, cy: Float, rx: Float, ry: Float, color: androidx.compose.ui.graphics.Color, stop: Float) {
                // Scaling the y axis by ry over rx around the centre squashes the round gradient
                // into an ellipse; rx 0.88w and ry 0.52h flatten it to 0.52h/0.88w of its height.
                val scale = ry / rx
                withTransform({ this.scale(1f, scale, pivot = androidx.compose.ui.geometry.Offset(cx, cy)) }) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            0f to color,
                            stop to androidx.compose.ui.graphics.Color.Transparent,
                            center = androidx.compose.ui.geometry.Offset(cx, cy),
                            radius = rx,
                        ),
                        radius = rx,
                        center = androidx.compose.ui.geometry.Offset(cx, cy),
                    )
                }
            }
            // 1) неоновый блеск сверху + фиолетовый снизу справа.
            glow(w * 0.50f, h * -0.06f, w * 0.88f, h * 0.52f, c.accentTint, 0.70f)
            // This centre lies past the right and bottom edges, so only part of the purple glow
            // reaches the screen.
            glow(w * 1.08f, h * 1.04f, w * 0.70f, h * 0.38f, c.purpleTint, 0.72f)

            // 2) тонкая сетка: до 46% высоты полная, дальше линейно гаснет к 94%. Появляется плавно.
            val reveal = gridReveal.value * 0.6f
            val horizFade = h * 0.94f
            val maskTop = h * 0.46f
            // Horizontal line alpha stays at 1 down to 46 percent of the height, then falls
            // linearly over the next 48 percent; at 70 percent of the height it is 1 - 0.24/0.48 =
            // 0.5, and at 94 percent it is 0.
            val a = gridA@{ y: Float -> if (y <= maskTop) return@gridA 1f; if (y >= horizFade) return@gridA 0f; return@gridA 1f - (y - maskTop) / (0.48f * h) }
            // Вертикали: маска задана градиентной кистью по высоте.
            val brush = Brush.verticalGradient(
                0f to c.grid, 0.46f to c.grid, 0.94f to Color.Transparent,
            )
            // Starting at half the leftover width centres the columns; a 1000 px width with a 132
            // px step leaves 76 px, so the first line sits at 38 px.
            var x = (w % step) / 2f
            while (x < w) {
                drawRect(
                    brush = brush,
                    topLeft = Offset(x, 0f),
                    size = Size(stroke, h),
                    alpha = reveal,
                )
                x += step
            }
            // Горизонтали: каждая по своей alpha маски.
            var yy = 0f
            while (yy < h) {
                val am = a(yy)
                if (am > 0f) drawRect(c.grid, topLeft = Offset(0f, yy), size = Size(w, stroke), alpha = am * reveal)
                yy += step
            }
        }
    })
}

/**
 * Reports only whether the active network claims internet capability; it does not prove the server
 * can be reached, and the ping checks that.
 */
private fun hasNetwork(ctx: android.content.Context): Boolean {
    val cm = ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, counts as offline.
    val nw = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(nw) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Sends a sign-in request from the current form state; all results come back through the passed
 * states, never through a return value.
 */
private fun submit(
    focus: FocusManager,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    waitSec: MutableIntState,
    url: MutableState<String>,
    error: MutableState<String?>,
    errKind: MutableState<LoginError.Kind?>,
    showServer: MutableState<Boolean>,
    app: DralelioApp,
    user: MutableState<String>,
    pass: MutableState<String>,
    passFocus: FocusRequester,
) {
    // Не отправляем повторно, пока идёт вход или действует блокировка.
    if (busy.value || waitSec.intValue > 0) return
    // Clearing focus hides the keyboard and ends editing before the request.
    focus.clearFocus()
    // An address that fails validation never reaches the network: the error is shown as BadUrl and
    // the server field is revealed so it can be fixed.
    if (!ApiClient.validBase(AuthStore.normalizeUrl(url.value))) {
        error.value = tr("Адрес сервера указан неверно")
        errKind.value = LoginError.Kind.BadUrl
        showServer.value = true
        return
    }
    // busy is set before launching so that a second tap in the same frame is rejected by the guard
    // above.
    busy.value = true
    error.value = null
    // The coroutine belongs to the screen's scope, so leaving the screen cancels an unfinished
    // sign-in.
    scope.launch {
        try {
            app.signIn(url.value, user.value, pass.value)
        } catch (e: LoginError) {
            // The message and kind from LoginError drive the error row and mark the matching field
            // invalid.
            error.value = e.message
            errKind.value = e.kind
            // Неверные данные: очищаем пароль и возвращаем фокус в его поле.
            if (e.kind == LoginError.Kind.BadCredentials) {
                pass.value = ""
                // The field is disabled while busy: it takes focus once a frame has enabled it.
                busy.value = false
                // Waiting one frame lets recomposition enable the password field before it is
                // asked to take focus.
                androidx.compose.runtime.withFrameNanos { }
                runCatching { passFocus.requestFocus() }
            }
            // A Rate error starts the countdown effect in LoginScreen; retryAfterSec of 0 or less
            // starts no lockout.
            if (e.kind == LoginError.Kind.Rate) waitSec.intValue = e.retryAfterSec
        } catch (e: Exception) {
            // Any other exception shows its message, or a general failure text when it has none.
            error.value = e.message ?: tr("Не удалось войти")
        } finally {
            // Runs on every outcome, including cancellation, so the form never stays disabled.
            busy.value = false
        }
    }
}

/**
 * Value the reset button writes into the address field.
 */
private const val DEFAULT_BASE = "https://server.example"

// Форма входа: поля привязаны к состоянию экрана.
@Composable
internal fun LoginCardContent(
    passFocus: FocusRequester,
    focus: FocusManager,
    scope: CoroutineScope,
    app: DralelioApp,
    url: MutableState<String>,
    errKind: MutableState<LoginError.Kind?>,
    error: MutableState<String?>,
    showServer: MutableState<Boolean>,
    user: MutableState<String>,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
    waitSec: MutableIntState,
) {
    // Adapts the screen's MutableState objects to the plain values and callbacks that LoginCard
    // takes.
    LoginCard(
        url.value,
        remember<(String) -> Unit> {
            { it ->
                url.value = it
                // Ошибку адреса сбрасываем, как только адрес правят.
                if (errKind.value == LoginError.Kind.BadUrl) error.value = null
            }
        },
        showServer.value,
        user.value,
        remember<(String) -> Unit> {
            { it ->
                user.value = it
                // Ошибку лимита не сбрасываем правкой полей.
                if (errKind.value != LoginError.Kind.Rate) error.value = null
            }
        },
        pass.value,
        remember<(String) -> Unit> {
            { it ->
                pass.value = it
                // As with the name field, any edit clears the error except a Rate error, which the
                // countdown still explains.
                if (errKind.value != LoginError.Kind.Rate) error.value = null
            }
        },
        error.value,
        errKind.value,
        busy.value,
        passFocus,
        remember(focus, scope, app) {
            // Rebuilt only when focus, scope or app change; the state objects it holds stay the
            // same for the life of the screen.
            LoginSubmitAction(focus, scope, busy, waitSec, url, error, errKind, showServer, app, user, pass, passFocus)
        },
        remember<() -> Unit> {
            { url.value = DEFAULT_BASE }
        },
    )
}

// Ссылка на submit экрана входа со всем нужным ему состоянием.
internal class LoginSubmitAction(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val waitSec: MutableIntState,
    private val url: MutableState<String>,
    private val error: MutableState<String?>,
    private val errKind: MutableState<LoginError.Kind?>,
    private val showServer: MutableState<Boolean>,
    private val app: DralelioApp,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val passFocus: FocusRequester,
) : () -> Unit {
    /**
     * Passes the held states to submit unchanged, so the button and the keyboard Done key share
     * one code path.
     */
    override fun invoke() = submit(focus, scope, busy, waitSec, url, error, errKind, showServer, app, user, pass, passFocus)
}

// Сеть поднялась/упала → перепинговать.
internal class LoginNetworkCallback(
    private val pingTick: MutableIntState,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Both gaining and losing the default network bump pingTick, restarting the ping effect so the
     * pill can switch between NoNet and a fresh check.
     */
    override fun onAvailable(network: Network) {
        pingTick.intValue++
    }

    override fun onLost(network: Network) {
        pingTick.intValue++
    }
}
