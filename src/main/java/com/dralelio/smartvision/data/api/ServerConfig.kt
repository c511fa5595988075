/*
 * Keeps the server URL, user and password in private SharedPreferences and publishes whether all
 * three are non-blank as a StateFlow. save and forget write the values, then recompute that flag
 * by rereading them through load. The flow starts from the stored state.
 */
package com.dralelio.smartvision.data.api

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val PREFS = "server_config"

// Changing this only applies on first install; existing installs keep their saved URL.
/** Адрес сервера по умолчанию. */
const val SERVER_URL_DEFAULT = "https://server.example"

/**
 * Хранение настроек подключения (адрес/логин/пароль) в SharedPreferences.
 */
class ServerConfig(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _configured = MutableStateFlow(isConfigured())
    val configuredFlow: StateFlow<Boolean> = _configured

    /**
     * Absent keys fall back to SERVER_URL_DEFAULT for the URL and to empty strings for the
     * credentials.
     */
    fun load(): ServerCfg = ServerCfg(
        url = prefs.getString("url", SERVER_URL_DEFAULT) ?: SERVER_URL_DEFAULT,
        user = prefs.getString("user", "") ?: "",
        password = prefs.getString("password", "") ?: "",
    )

    fun save(url: String, user: String, password: String) {
        prefs.edit()
            .putString("url", url.trim().trimEnd('/'))
            .putString("user", user.trim())
            .putString("password", password)
            .apply()
        // apply updates the in-memory preferences at once, so this reread sees the new values.
        _configured.value = isConfigured()
    }

    /** Забыть учётные данные; URL остаётся. */
    fun forget() {
        prefs.edit().remove("user").remove("password").apply()
        _configured.value = isConfigured()
    }

    fun isConfigured(): Boolean {
        val cfg = load()
        return cfg.url.isNotBlank() && cfg.user.isNotBlank() && cfg.password.isNotBlank()
    }
}
