/*
 * Builds the alert-settings screen: a top bar with a save action over a scrolling column of cards
 * whose toggles and fields read an AlertsViewModel's `bools` and `texts` maps and write back
 * through `vm.set(key, value)`, followed by the alert log. While the screen is at least STARTED,
 * `pollAlerts(vm)` runs. Until `vm.loaded` is true, only a load error (if any) and a spinner
 * appear. `vm.me.canEdit` decides whether inputs are enabled and whether the save button, the
 * password field and the mail test button are shown at all.
 */
package com.dralelio.smartvision.ui.alerts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** Булевые ключи настроек (читаем vm.bools). */
internal val BOOLS = setOf(
    "enabled", "telegram_enabled", "email_enabled", "smtp_use_tls",
    "trigger_sla_below", "trigger_downtime", "trigger_consecutive_down",
    "trigger_high_latency", "trigger_recovery", "quiet_hours_enabled",
)

/** Строковые ключи настроек (читаем vm.texts; отсутствующие → ""). */
internal val TEXTS = listOf(
    "telegram_bot_token", "telegram_chat_ids",
    "smtp_host", "smtp_port", "smtp_user", "smtp_password", "email_from",
    "email_recipients", "sla_threshold_override", "downtime_threshold_sec",
    "consecutive_down_count", "latency_threshold_ms", "cooldown_minutes",
    "active_from", "active_to", "max_alerts_per_hour", "min_samples",
    "timezone",
)

/** Настройки оповещений Smart Vision. */
@Composable
fun AlertsScreen(vm: AlertsViewModel = viewModel()) {
    val context = LocalContext.current
    // Short alias for the theme colors, used by the log texts below.
    val C = Pano.colors
    // One scroll state serves two places: the column scrolls with it, and the top bar reads its
    // offset to decide elevation.
    val scroll = rememberScrollState()
    // Read once per composition and passed down to every toggle and field. Losing edit rights
    // disables inputs rather than hiding the cards.
    val canEdit = vm.me.canEdit
    val owner = LocalLifecycleOwner.current

    // Пока экран виден (STARTED), модель держит данные в актуальном состоянии.
    LaunchedEffect(owner) {
        // `repeatOnLifecycle` cancels the block when the lifecycle drops below STARTED and starts
        // it again on return, so `pollAlerts` runs only while visible. Keying the effect on
        // `owner` relaunches it if the lifecycle owner changes.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { pollAlerts(vm) }
    }

    Column(Modifier.fillMaxSize()) {
        // The subtitle appears only while `vm.dirty` is true. The bar gains elevation once the
        // content has scrolled more than 4 px, so it stays flat at the very top.
        PanoTopBar(tr("Оповещения"), if (vm.dirty) tr("есть несохранённые изменения") else null,
            elevated = scroll.value > 4) {
            // Only editors get the save action. Its spinner follows `vm.saving`.
            if (canEdit) PanoButton(tr("Сохранить"), { vm.save() }, variant = BtnVariant.Primary, loading = vm.saving)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
        // The load error is placed before the loaded check, so a failed load still shows its
        // warning above the spinner.
        vm.loadError?.let { Note(it, NoteKind.Warn) }
        // `return@Column` leaves the scrolling column's content lambda early. Nothing below is
        // composed until loading completes.
        if (!vm.loaded) { PanoSpinner(tr("Загрузка настроек")); return@Column }
        if (!canEdit) Note(tr("Ваша роль позволяет смотреть настройки, но не менять их."))

        // A key that is missing, null or false all read as false, so an absent setting shows as
        // switched off.
        val b: (String) -> Boolean = { key -> vm.bools[key] == true }
        // A missing text key reads as an empty string, so fields never receive null.
        val t: (String) -> String = { key -> vm.texts[key].orEmpty() }

        PanoCard(title = tr("Общее")) {
            ToggleRow(tr("Оповещения включены"), b("enabled"), { vm.set("enabled", it) }, enabled = canEdit)
        }

        // ── Telegram ───────────────────────────────────────────────────────
        PanoCard(title = "Telegram") {
            // The Telegram card's body is delegated to `AlertsScreenColumnContent`, which receives
            // the same readers, model, edit flag, colors and context as the rest of the screen.
            with(AlertsScreenColumnContent(b, vm, canEdit, C, t, context)) { Content() }
        }

        // ── Email ──────────────────────────────────────────────────────────
        PanoCard(title = tr("Почта")) {
            // The email card mixes direct toggles and `Field` rows. All of them write through
            // `vm.set` under the key passed here.
            ToggleRow(tr("Отправлять на почту"), b("email_enabled"), { vm.set("email_enabled", it) }, enabled = canEdit)
            Field(tr("Сервер SMTP"), "smtp_host", vm, canEdit, KeyboardType.Uri)
            Field(tr("Порт"), "smtp_port", vm, canEdit, KeyboardType.Number)
            Field(tr("Пользователь"), "smtp_user", vm, canEdit, KeyboardType.Email)
            // Viewers never get the password field composed, not even as a disabled input.
            if (canEdit) {
                // Поле пароля показываем только тем, кто может править настройки.
                FormLabel(tr("Пароль"))
                // The field shows whatever `vm.texts` holds for the password. The placeholder is
                // chosen from `vm.hasSmtpPassword`, so an empty field can still indicate that a
                // password is already set.
                PanoTextField(t("smtp_password"), { vm.set("smtp_password", it) },
                    placeholder = if (vm.hasSmtpPassword) tr("Пароль задан") else "", password = true)
            }
            ToggleRow("TLS", b("smtp_use_tls"), { vm.set("smtp_use_tls", it) }, enabled = canEdit)
            Field(tr("Отправитель"), "email_from", vm, canEdit, KeyboardType.Email)
            Field(tr("Получатели через запятую"), "email_recipients", vm, canEdit, KeyboardType.Email)
            // Sends the channel name "email" to `vm.test`. Only editors see the button.
            if (canEdit) PanoButton(tr("Проверить почту"), { vm.test("email") }, fullWidth = true)
        }

        // ── Правила тревоги ────────────────────────────────────────────────
        PanoCard(title = tr("Когда сообщать")) {
            ToggleRow(tr("SLA ниже цели"), b("trigger_sla_below"), { vm.set("trigger_sla_below", it) }, enabled = canEdit)
            // Decimal keyboard because this threshold is a percentage. Per the label, an empty
            // value means the camera's own target is used.
            Field(tr("Своя цель SLA, % (пусто: цель камеры)"), "sla_threshold_override", vm, canEdit, KeyboardType.Decimal)
            ToggleRow(tr("Камера лежит дольше порога"), b("trigger_downtime"), { vm.set("trigger_downtime", it) }, enabled = canEdit)
            Field(tr("Порог простоя, с"), "downtime_threshold_sec", vm, canEdit, KeyboardType.Number)
            ToggleRow(tr("Несколько отказов подряд"), b("trigger_consecutive_down"), { vm.set("trigger_consecutive_down", it) }, enabled = canEdit)
            Field(tr("Отказов подряд"), "consecutive_down_count", vm, canEdit, KeyboardType.Number)
            ToggleRow(tr("Высокая задержка"), b("trigger_high_latency"), { vm.set("trigger_high_latency", it) }, enabled = canEdit)
            Field(tr("Порог задержки, мс"), "latency_threshold_ms", vm, canEdit, KeyboardType.Number)
            ToggleRow(tr("Камера вернулась"), b("trigger_recovery"), { vm.set("trigger_recovery", it) }, enabled = canEdit)
        }

        // ── Расписание, лимиты и защита от шторма ──────────────────────────
        PanoCard(title = tr("Время")) {
            // The time-zone picker is omitted entirely when the model has no zone list. The stored
            // `timezone` text is kept as is.
            if (vm.timezones.isNotEmpty()) {
                FormLabel(tr("Часовой пояс"))
                PanoSelect(vm.timezones, t("timezone"), { vm.set("timezone", it) }, enabled = canEdit)
            }
            Field(tr("Пауза между оповещениями по камере, мин"), "cooldown_minutes", vm, canEdit, KeyboardType.Number)
            ToggleRow(tr("Тихие часы"), b("quiet_hours_enabled"), { vm.set("quiet_hours_enabled", it) },
                hint = tr("Вне окна сообщения откладываются"), enabled = canEdit)
            // The two weighted columns split the row width equally between the start and end of
            // the active window.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) { Field(tr("С"), "active_from", vm, canEdit, KeyboardType.Number) }
                Column(Modifier.weight(1f)) { Field(tr("До"), "active_to", vm, canEdit, KeyboardType.Number) }
            }
            // Per the label, 0 means no hourly limit.
            Field(tr("Не больше оповещений в час (0: без предела)"), "max_alerts_per_hour", vm, canEdit, KeyboardType.Number)
            Field(tr("Минимум замеров для SLA"), "min_samples", vm, canEdit, KeyboardType.Number)
        }

        // ── Журнал оповещений ──────────────────────────────────────────────
        PanoCard(title = tr("Журнал"), trailing = {
            Text(vm.logCount.toString(), color = C.muted, style = PanoType.mono11)
        }) {
            // The empty message depends on `logs`, while the card header shows `vm.logCount`, a
            // separate value from the model.
            if (vm.logs.isEmpty()) Text(tr("Оповещений не было"), color = C.muted, style = PanoType.small)
            vm.logs.forEach { e ->
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        // Blank parts are dropped before joining. Camera "Cam1" with event "down"
                        // gives "Cam1 · down"; with a blank event it gives just "Cam1".
                        Text(listOf(e.camera, e.eventType).filter { it.isNotBlank() }.joinToString(" · "),
                            color = C.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = PanoType.rowTitle)
                        Text("${isoLocal(e.time)} · ${e.channel} · ${e.recipient}", color = C.muted,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, style = PanoType.mono11)
                        // The detail line is skipped when blank and clipped to two lines.
                        if (e.detail.isNotBlank()) Text(e.detail, color = C.muted, maxLines = 2, style = PanoType.rowSub)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Badge tone by status: "sent" is green, "failed" is red, and any other
                    // string, including empty, is muted.
                    PanoBadge(e.status, when (e.status) { "sent" -> Tone.Green; "failed" -> Tone.Red; else -> Tone.Muted })
                }
            }
        }
        }
    }
}

/** Подпись и текстовое поле для строкового ключа настроек. */
@Composable
private fun Field(label: String, key: String, vm: AlertsViewModel, enabled: Boolean, type: KeyboardType = KeyboardType.Text) {
    // Shared by every plain text setting. It reads the key with an empty fallback and writes each
    // change through `vm.set`. Number and Decimal keyboards also switch the field to a monospace
    // style; other types keep the default font.
    FormLabel(label); PanoTextField(vm.texts[key].orEmpty(), { vm.set(key, it) },
        mono = type == KeyboardType.Number || type == KeyboardType.Decimal,
        keyboardType = type, enabled = enabled)
}
