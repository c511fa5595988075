package com.dralelio.smartvision.ui.alerts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.AlertLogView
import com.dralelio.smartvision.data.api.TelegramState
import com.dralelio.smartvision.data.api.alertsData
import com.dralelio.smartvision.data.api.saveAlerts
import com.dralelio.smartvision.data.api.telegramDropChat
import com.dralelio.smartvision.data.api.telegramRotate
import com.dralelio.smartvision.data.api.telegramState
import com.dralelio.smartvision.data.api.testAlert
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import com.dralelio.smartvision.ui.components.Toasts

/**
 * Настройка журнала алертов: SMTP, Telegram-бот, журнал срабатываний и проба
 * каналов. bools/texts — черновики секций, сохраняются одним запросом.
 */
class AlertsViewModel : PanoViewModel() {

    /** Черновики флагов (все уходят одним save). */
    val bools = mutableStateMapOf<String, Boolean>()

    /** Текстовые черновики; "" == не задано. */
    val texts = mutableStateMapOf<String, String>()

    var loaded by mutableStateOf(false); private set

    /** Есть несохранённые правки; пока они есть, reload(force) не затирает черновик. */
    var dirty by mutableStateOf(false)

    var logs by mutableStateOf<List<AlertLogView>>(emptyList()); private set

    var logCount by mutableStateOf(0); private set

    /** Список часовых поясов для выпадающего списка. */
    var timezones by mutableStateOf<List<Pair<String, String>>>(emptyList()); private set

    var tg by mutableStateOf<TelegramState?>(null); private set

    /** Задан ли на сервере токен Telegram / пароль SMTP. */
    var hasBotToken by mutableStateOf(false); private set
    var hasSmtpPassword by mutableStateOf(false); private set

    var saving by mutableStateOf(false); private set

    override fun resetSession() {
        super.resetSession()
        // loaded is cleared so the next reload refills the drafts even without force.
        bools.clear(); texts.clear(); loaded = false; dirty = false
        logs = emptyList(); tg = null
    }

    suspend fun reload(force: Boolean) {
        val d = load { api.alertsData() } ?: return
        logs = d.logs
        logCount = d.logCount
        timezones = d.timezones
        // Черновик не затираем поверх несохранённых правок.
        if (loaded && (!force || dirty)) return
        val s = d.settings
        for (k in BOOLS) bools[k] = s.optBoolean(k, false)
        // isNull is checked first so that a null value becomes "", which means "not set".
        for (k in TEXTS) texts[k] = if (s.isNull(k)) "" else s.optString(k, "")
        // If the server does not send the has_* flag, it is inferred from whether the secret's
        // text came back non-blank.
        hasBotToken = s.optBoolean("has_telegram_bot_token", !texts["telegram_bot_token"].isNullOrBlank())
        hasSmtpPassword = s.optBoolean("has_smtp_password", !texts["smtp_password"].isNullOrBlank())
        loaded = true
        dirty = false
    }

    /** Статус токена/чатов Telegram. */
    suspend fun loadTg() {
        tg = load { api.telegramState() } ?: return
    }

    fun set(k: String, v: String) { texts[k] = v; dirty = true }
    fun set(k: String, v: Boolean) { bools[k] = v; dirty = true }

    /** Сохранить все черновики; без then показывает тост «Сохранено». */
    fun save(then: (suspend () -> Unit)? = null) = act {
        saving = true
        try {
            val form = HashMap<String, Any>()
            for ((k, v) in bools) form[k] = v
            // Written after bools, so if a key is in both maps the text value is sent.
            for ((k, v) in texts) form[k] = v
            api.saveAlerts(form)
            // Cleared only after saveAlerts returns. If it throws, the edits stay marked unsaved.
            dirty = false
            if (then == null) Toasts.ok(tr("Сохранено"))
            // Runs only after a successful save, so a test uses the saved settings. A failed save
            // skips it.
            then?.invoke()
        } finally { saving = false }
    }

    /** Тестовое уведомление по каналу — после сохранения. */
    fun test(channel: String) = save {
        Toasts.ok(api.testAlert(channel))
    }

    fun rotate() = act { tg = api.telegramRotate() }

    fun dropChat(id: Long) = act(tr("Чат отключён")) { tg = api.telegramDropChat(id) }
}
