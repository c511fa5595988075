/*
 * Holds the alert settings as one immutable value and converts it in both directions: fromJson
 * reads a JSONObject into the data class, and toFormFields flattens it back into a map of string
 * form fields keyed by the same snake_case names. On the way out, booleans become "true" or
 * "false" through the private form() extension and numbers use toString. A null
 * slaThresholdOverride becomes an empty string, while 99.5 would go out as "99.5". The bot token,
 * chat ids, SMTP host and user, sender and recipients are trimmed before sending, but the SMTP
 * password and the activeFrom and activeTo times are sent exactly as held. Every property is a
 * val, so changing one setting means building a new instance, for example with copy().
 */
package com.dralelio.smartvision.data.api

import org.json.JSONException
import org.json.JSONObject

/**
 * Форма настроек алертов. Парсится через [fromJson], сериализуется через
 * [toFormFields]. Пустой slaThresholdOverride → null.
 */
data class AlertSettingsForm(
    val enabled: Boolean = true,
    val telegramEnabled: Boolean = true,
    val telegramBotToken: String = "",
    val telegramChatIds: String = "",
    val emailEnabled: Boolean = false,
    val smtpHost: String = "",
    val smtpPort: Int = 587,
    val smtpUser: String = "",
    val smtpPassword: String = "",
    val smtpUseTls: Boolean = true,
    val emailFrom: String = "",
    val emailRecipients: String = "",
    val triggerSlaBelow: Boolean = true,
    val slaThresholdOverride: Double? = null,
    val triggerDowntime: Boolean = true,
    val downtimeThresholdSec: Int = 300,
    val triggerConsecutiveDown: Boolean = false,
    val consecutiveDownCount: Int = 3,
    val triggerHighLatency: Boolean = false,
    val latencyThresholdMs: Int = 1000,
    val triggerRecovery: Boolean = false,
    val cooldownMinutes: Int = 15,
    val quietHoursEnabled: Boolean = false,
    val activeFrom: String = "00:00",
    val activeTo: String = "23:59",
    val maxAlertsPerHour: Int = 0,
    val minSamples: Int = 5,
) {
    /**
     * fromJson reads every key except sla_threshold_override with an opt getter whose fallback
     * equals the matching constructor default, so a JSON object without "smtp_port" yields 587 and
     * one without "active_to" yields "23:59", just as AlertSettingsForm() would.
     * sla_threshold_override goes through dbl instead of an opt getter. Each key read here is the
     * same name toFormFields writes, so a form parsed from the server can be sent back key for
     * key, and adding a field means updating the constructor, this parser and toFormFields
     * together.
     */
    companion object {
        /** Парсит настройки алертов из JSON. */
        @Throws(JSONException::class)
        fun fromJson(s: JSONObject): AlertSettingsForm = AlertSettingsForm(
            enabled = s.optBoolean("enabled", true),
            telegramEnabled = s.optBoolean("telegram_enabled", true),
            telegramBotToken = s.optString("telegram_bot_token", ""),
            telegramChatIds = s.optString("telegram_chat_ids", ""),
            emailEnabled = s.optBoolean("email_enabled", false),
            smtpHost = s.optString("smtp_host", ""),
            smtpPort = s.optInt("smtp_port", 587),
            smtpUser = s.optString("smtp_user", ""),
            smtpPassword = s.optString("smtp_password", ""),
            smtpUseTls = s.optBoolean("smtp_use_tls", true),
            emailFrom = s.optString("email_from", ""),
            emailRecipients = s.optString("email_recipients", ""),
            triggerSlaBelow = s.optBoolean("trigger_sla_below", true),
            slaThresholdOverride = s.dbl("sla_threshold_override"),
            triggerDowntime = s.optBoolean("trigger_downtime", true),
            downtimeThresholdSec = s.optInt("downtime_threshold_sec", 300),
            triggerConsecutiveDown = s.optBoolean("trigger_consecutive_down", false),
            consecutiveDownCount = s.optInt("consecutive_down_count", 3),
            triggerHighLatency = s.optBoolean("trigger_high_latency", false),
            latencyThresholdMs = s.optInt("latency_threshold_ms", 1000),
            triggerRecovery = s.optBoolean("trigger_recovery", false),
            cooldownMinutes = s.optInt("cooldown_minutes", 15),
            quietHoursEnabled = s.optBoolean("quiet_hours_enabled", false),
            activeFrom = s.optString("active_from", "00:00"),
            activeTo = s.optString("active_to", "23:59"),
            maxAlertsPerHour = s.optInt("max_alerts_per_hour", 0),
            minSamples = s.optInt("min_samples", 5),
        )
    }

    /** Строит поля формы для отправки настроек. */
    fun toFormFields(): Map<String, String> = mapOf(
        "enabled" to enabled.form(),
        "telegram_enabled" to telegramEnabled.form(),
        "telegram_bot_token" to telegramBotToken.trim(),
        "telegram_chat_ids" to telegramChatIds.trim(),
        "email_enabled" to emailEnabled.form(),
        "smtp_host" to smtpHost.trim(),
        "smtp_port" to smtpPort.toString(),
        "smtp_user" to smtpUser.trim(),
        "smtp_password" to smtpPassword,
        "smtp_use_tls" to smtpUseTls.form(),
        "email_from" to emailFrom.trim(),
        "email_recipients" to emailRecipients.trim(),
        "trigger_sla_below" to triggerSlaBelow.form(),
        "sla_threshold_override" to (slaThresholdOverride?.toString() ?: ""),
        "trigger_downtime" to triggerDowntime.form(),
        "downtime_threshold_sec" to downtimeThresholdSec.toString(),
        "trigger_consecutive_down" to triggerConsecutiveDown.form(),
        "consecutive_down_count" to consecutiveDownCount.toString(),
        "trigger_high_latency" to triggerHighLatency.form(),
        "latency_threshold_ms" to latencyThresholdMs.toString(),
        "trigger_recovery" to triggerRecovery.form(),
        "cooldown_minutes" to cooldownMinutes.toString(),
        "quiet_hours_enabled" to quietHoursEnabled.form(),
        "active_from" to activeFrom,
        "active_to" to activeTo,
        "max_alerts_per_hour" to maxAlertsPerHour.toString(),
        "min_samples" to minSamples.toString(),
    )
}

/** Booleans go out as ApiClient sends them: "true" or "false". */
private fun Boolean.form(): String = if (this) "true" else "false"
