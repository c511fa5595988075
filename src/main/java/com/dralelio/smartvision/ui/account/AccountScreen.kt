/*
 * Renders the account page as one scrolling column of cards built from AccountViewModel state: the
 * user's details, a role explanation, an optional billing warning, theme and language choices, and
 * the user's phones. Device loading starts once when the screen enters composition, and the phone
 * list redraws from model.devices and model.loadError. Two pieces of local state, showLogout and
 * revokeDevice, drive the confirmation dialogs at the end, and only a confirm calls app.signOut or
 * model.revoke. Theme choices go straight to ThemeStore, whose mode flow in turn drives which
 * segment is selected.
 */
package com.dralelio.smartvision.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.MobileDevice
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.openUrl
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.LangPicker
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import com.dralelio.smartvision.ui.theme.ThemeMode
import com.dralelio.smartvision.ui.theme.ThemeStore

/** Account screen: identity, role, theme and language, app version,
 *  “my phones” with per-device revoke, and sign-out with a confirm. */
@Composable
fun AccountScreen(onBack: () -> Unit, model: AccountViewModel = viewModel()) {
    val ctx = LocalContext.current
    val app = DralelioApp.instance
    val pano = Pano.colors
    val me = model.me
    // collectAsState subscribes to ThemeStore.mode, so the segmented control recomposes whenever
    // the theme changes, whether it changes here or elsewhere.
    val mode by ThemeStore.mode.collectAsState()

    var showLogout by remember { mutableStateOf(false) }
    // Holds the phone awaiting revoke confirmation; a non-null value shows the dialog at the
    // bottom of the screen, and null hides it.
    var revokeDevice by remember { mutableStateOf<MobileDevice?>(null) }
    // Keyed on Unit, so it runs once each time the screen enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadDevices() }

    Column(Modifier.fillMaxSize()) {
        PanoTopBar(tr("Аккаунт"), onBack = onBack)

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            PanoCard {
                InfoRow(tr("Пользователь"), me.username)
                // The fallback has three cases: a named account shows its name; no name and
                // superuser shows "all accounts"; no name and not superuser shows "not assigned"
                // in red. A null color leaves the colour choice to InfoRow.
                InfoRow(
                    tr("Аккаунт"),
                    me.accountName ?: if (me.isSuperuser) tr("все аккаунты") else tr("не назначен"),
                    color = if (me.accountName == null && !me.isSuperuser) pano.red else null,
                )
                InfoRow(
                    tr("Роль"),
                    when {
                        // Superuser status is checked before roleTitle, so a superuser never sees
                        // a role title; a blank or whitespace-only title falls back to "none".
                        me.isSuperuser -> tr("Суперпользователь")
                        else -> me.roleTitle.takeIf { it.isNotBlank() } ?: tr("нет")
                    },
                )
                InfoRow(tr("Сервер"), app.store.serverUrl.substringAfter("://"))
                InfoRow(tr("Версия"), "3.3", mono = false)
            }

            Note(roleNote(me.role, me.isSuperuser))

            // The warning appears only when boot is loaded and billingStatus is exactly "grace"; a
            // null boot, a null status or any other value shows nothing.
            model.boot?.billingStatus?.takeIf { it == "grace" }?.let {
                Note(
                    tr("Оплата просрочена. Доступ будет приостановлен, если не оплатить счёт."),
                    kind = NoteKind.Warn,
                    strong = true,
                )
            }

            PanoCard(title = tr("Оформление")) {
                PanoSegmented(
                    options = ThemeMode.entries.map { it to it.title },
                    selected = mode,
                    onSelect = { ThemeStore.set(ctx, it) },
                )
                Text(
                    tr("Авто следует теме телефона."),
                    color = pano.muted,
                    style = PanoType.small,
                )
            }

            PanoCard(title = tr("Язык")) { LangPicker() }

            PanoCard(title = tr("Мои телефоны")) {
                // This placeholder appears whenever the list is empty, including before
                // loadDevices has returned; a failed load shows its error instead.
                if (model.devices.isEmpty()) {
                    Text(model.loadError ?: tr("Загрузка"), color = pano.muted, style = PanoType.small)
                }
                model.devices.forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(PanoIcons.phone, null, Modifier.padding(end = 10.dp), tint = pano.muted)
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    d.name.takeIf { it.isNotBlank() } ?: tr("Телефон"),
                                    color = pano.text,
                                    style = PanoType.rowTitle,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                // The current phone gets a badge here and no trash button below,
                                // so the phone in use cannot be revoked from this list.
                                if (d.current) {
                                    Spacer(Modifier.width(6.dp))
                                    PanoBadge(tr("этот"), tone = Tone.Accent)
                                }
                            }
                            // Fills both template slots: a blank appVersion shows "n/a", and
                            // lastSeen is formatted by isoLocal.
                            Text(
                                tr(
                                    "версия {v} · был {v2}",
                                    "v" to (d.appVersion.takeIf { it.isNotBlank() } ?: tr("н/д")),
                                    "v2" to isoLocal(d.lastSeen),
                                ),
                                color = pano.muted,
                                style = PanoType.mono11,
                            )
                        }
                        // The trash button only sets revokeDevice; nothing is revoked until the
                        // dialog is confirmed.
                        if (!d.current) {
                            PanoIconButton(
                                PanoIcons.trash,
                                contentDescription = tr("Отключить телефон {name}", "name" to d.name),
                                onClick = { revokeDevice = d },
                            )
                        }
                    }
                }
                Text(
                    tr(
                        "Отключённый телефон выходит сразу: его вход перестаёт работать, пароль знать не нужно.",
                    ),
                    color = pano.muted,
                    style = PanoType.small,
                )
            }

            PanoButton(
                tr("Открыть веб-кабинет"),
                onClick = { openUrl(ctx, app.store.serverUrl.trimEnd('/') + "/objects/") },
                icon = PanoIcons.ext,
                fullWidth = true,
            )
            PanoButton(
                tr("Выйти"),
                onClick = { showLogout = true },
                variant = BtnVariant.Danger,
                icon = PanoIcons.logout,
                fullWidth = true,
            )
        }
    }

    // The dialogs are composed after the layout and depend only on local state; dismissing resets
    // the flag, while confirming calls signOut without resetting it here.
    if (showLogout) {
        ConfirmDialog(
            title = tr("Выйти из аккаунта?"),
            body = tr("Логин и пароль придётся ввести снова."),
            confirmLabel = tr("Выйти"),
            onConfirm = { app.signOut() },
            onDismiss = { showLogout = false },
            destructive = true,
        )
    }

    // The lambda keeps the phone captured when its trash button was tapped, so a confirm revokes
    // that id even if the list reloads in the meantime.
    revokeDevice?.let { d ->
        ConfirmDialog(
            title = tr("Отключить телефон"),
            body = tr("Отключить «{name}»? На нём придётся войти заново.", "name" to d.name),
            confirmLabel = tr("Отключить"),
            onConfirm = { model.revoke(d.id) },
            onDismiss = { revokeDevice = null },
            destructive = true,
        )
    }
}

/**
 * Superuser is checked first, so it overrides any role string; roles must match exactly, and a
 * null or unknown role gets the "not linked to an account" text.
 */
private fun roleNote(role: String?, isSuperuser: Boolean): String = when {
    isSuperuser -> tr("Администратор: видит оборудование всех аккаунтов и может всё.")
    role == "owner" -> tr("Владелец: правит оборудование, управляет пользователями и оплачивает счета.")
    role == "operator" -> tr("Оператор: правит оборудование и настройки, пользователями не управляет.")
    role == "viewer" -> tr("Наблюдатель: смотрит видео, карту и отчёты, ничего не меняет.")
    else -> tr("Учётная запись не привязана к аккаунту: оборудования в ней нет. Обратитесь к владельцу аккаунта.")
}
