// Stand-in endpoints of the alert settings: one settings row and one Telegram row per account
// (`alert_settings`, `telegram`, keyed by the account id), the alert log (`alert_log`) and the
// time-zone choices (`timezones`). Saving checks the numbers as the server would; a test message
// goes to the recipients the settings name and is written to the log; the Telegram code, link and
// chats come from the account's Telegram row.
package com.dralelio.smartvision.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private val FLAGS = listOf(
    "enabled", "telegram_enabled", "email_enabled", "smtp_use_tls", "trigger_sla_below", "trigger_downtime",
    "trigger_consecutive_down", "trigger_high_latency", "trigger_recovery", "quiet_hours_enabled",
)
private val WHOLE = listOf(
    "smtp_port", "downtime_threshold_sec", "consecutive_down_count", "latency_threshold_ms", "cooldown_minutes",
    "max_alerts_per_hour", "min_samples",
)
private val PLAIN = listOf("telegram_chat_ids", "smtp_host", "smtp_user", "email_from", "email_recipients", "timezone")
private val SECRETS = listOf("telegram_bot_token", "smtp_password")

private fun StubServer.accountOf(c: Call): Long = c.user!!.optLong("account_id")
private fun StubServer.settings(c: Call): JSONObject =
    row("alert_settings", accountOf(c)) ?: insert("alert_settings", JSONObject().put("id", accountOf(c)))
private fun StubServer.telegram(c: Call): JSONObject =
    row("telegram", accountOf(c)) ?: insert("telegram", JSONObject().put("id", accountOf(c)).put("bot", "").put("code", "").put("chats", JSONArray()))

private fun list(s: String) = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }

private fun StubServer.tgState(c: Call): JSONObject {
    val tg = telegram(c)
    val bot = tg.optString("bot")
    return JSONObject().put("tg_code", tg.optString("code"))
        .put("tg_link", if (bot.isEmpty()) "" else "https://t.me/$bot?start=${tg.optString("code")}")
        .put("tg_bot", bot).put("tg_chats", tg.getJSONArray("chats"))
        .put("tg_own_bot", settings(c).optString("telegram_bot_token").isNotBlank()).put("tg_ready", bot.isNotEmpty())
}

internal fun StubServer.alertsRoutes() {
    route("GET", "/api/alerts/data/") { c, _ ->
        // Secrets are never sent back; the has_* flags say whether one is set.
        val s = JSONObject(settings(c).toString())
        for (k in SECRETS) s.put("has_$k", s.optString(k).isNotEmpty()).put(k, "")
        val logs = rows("alert_log").filter { it.optLong("account_id") == accountOf(c) }.sortedByDescending { it.getLong("id") }
        ok(JSONObject().put("settings", s).put("logs", JSONArray(logs.take(50))).put("log_count", logs.size)
            .put("timezones", table("timezones")))
    }

    route("POST", "/api/alerts/save/") { c, _ ->
        val errors = JSONObject()
        for (k in WHOLE) if (c.has(k) && !c.param(k)!!.trim().matches(Regex("\\d+"))) errors.put(k, JSONArray().put("Enter a whole number."))
        val sla = c.param("sla_threshold_override")?.trim().orEmpty()
        if (sla.isNotEmpty() && sla.toDoubleOrNull()?.let { it > 0 && it <= 100 } != true) {
            errors.put("sla_threshold_override", JSONArray().put("Enter a number above 0 and up to 100."))
        }
        for (k in listOf("active_from", "active_to")) {
            if (c.has(k) && !c.param(k)!!.trim().matches(Regex("([01]\\d|2[0-3]):[0-5]\\d"))) errors.put(k, JSONArray().put("Enter a time as HH:MM."))
        }
        if (errors.length() > 0) return@route Reply(400, JSONObject().put("errors", errors))
        val s = settings(c)
        for (k in FLAGS) if (c.has(k)) s.put(k, c.flag(k))
        for (k in WHOLE) if (c.has(k)) s.put(k, c.param(k)!!.trim().toInt())
        for (k in PLAIN + listOf("active_from", "active_to")) if (c.has(k)) s.put(k, c.param(k)!!.trim())
        if (c.has("sla_threshold_override")) s.put("sla_threshold_override", sla.toDoubleOrNull() ?: JSONObject.NULL)
        // A blank secret keeps the one already set.
        for (k in SECRETS) if (!c.param(k).isNullOrBlank()) s.put(k, c.param(k))
        ok()
    }

    route("POST", "/api/alerts/test/") { c, _ ->
        val s = settings(c)
        val channel = c.param("channel").orEmpty()
        val to = when (channel) {
            "telegram" -> telegram(c).getJSONArray("chats").let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("title") } } +
                list(s.optString("telegram_chat_ids"))
            "email" -> if (s.optString("smtp_host").isBlank()) return@route error(400, "SMTP server is not set", "smtp")
                else list(s.optString("email_recipients"))
            else -> return@route error(400, "Unknown channel", "channel")
        }
        if (to.isEmpty()) return@route error(400, "No recipients for $channel", "recipients")
        // No Telegram message or email leaves this stub, since nothing here contacts either
        // service. The test only appends a log row, always with the status "sent", and reports the
        // recipients joined with commas.
        insert("alert_log", JSONObject().put("account_id", accountOf(c)).put("time", nowIso()).put("camera", "")
            .put("channel", channel).put("event_type", "test").put("status", "sent").put("recipient", to.joinToString(", "))
            .put("detail", ""))
        ok(JSONObject().put("message", "Test message sent to ${to.joinToString(", ")}"))
    }

    route("GET", "/api/alerts/telegram/state/") { c, _ -> ok(tgState(c)) }
    route("POST", "/api/alerts/telegram/code/rotate/") { c, _ ->
        telegram(c).put("code", UUID.randomUUID().toString().take(8).uppercase())
        ok(tgState(c))
    }
    route("POST", "/api/alerts/telegram/chats/(\\d+)/delete/") { c, g ->
        val chats = telegram(c).getJSONArray("chats")
        val i = (0 until chats.length()).firstOrNull { chats.getJSONObject(it).optLong("id") == g[0].toLong() } ?: return@route notFound()
        chats.remove(i)
        ok(tgState(c))
    }
}
