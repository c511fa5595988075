package com.dralelio.smartvision.data

import android.content.Context
import com.dralelio.smartvision.data.api.ServerConfig
import java.util.UUID

/**
 * Persistent session data: server address, last login, install id and the token with its expiry
 * and refresh window, in the app's shared prefs. The address, login and password that older
 * versions kept in [ServerConfig] are read from there until a token replaces them.
 */
class AuthStore(context: Context) {
    private val prefs = context.getSharedPreferences("pano", Context.MODE_PRIVATE)
    private val legacy = ServerConfig(context)

    var serverUrl: String
        get() = prefs.getString("server_url", null) ?: legacy.load().url
        set(value) { prefs.edit().putString("server_url", normalizeUrl(value)).apply() }

    var lastUser: String
        get() = prefs.getString("last_user", null) ?: legacy.load().user
        set(value) { prefs.edit().putString("last_user", value).apply() }

    /** Whether anyone ever signed in on this install (also through the older store). */
    val hadSignIn: Boolean
        get() = prefs.getBoolean("had_sign_in", false) || legacy.load().user.isNotBlank()

    /** Stable per install, so the server lists this phone once however often it signs in. */
    val installId: String
        get() = prefs.getString("install_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }

    fun token(): String? = prefs.getString("token", null)

    /** Epoch seconds. */
    val tokenExpiresAt: Long get() = prefs.getLong("token_expires_at", 0)

    val refreshBeforeSec: Long get() = prefs.getLong("refresh_before_sec", 0)

    fun saveToken(token: String, expiresAtSec: Long, refreshBeforeSec: Long) {
        prefs.edit()
            .putString("token", token)
            .putLong("token_expires_at", expiresAtSec)
            .putLong("refresh_before_sec", refreshBeforeSec)
            .putBoolean("had_sign_in", true)
            .apply()
    }

    fun clearToken() {
        prefs.edit().remove("token").remove("token_expires_at").remove("refresh_before_sec").apply()
    }

    /** Login and password saved by the older versions, when both are there. */
    fun legacyCredentials(): Pair<String, String>? =
        legacy.load().takeIf { legacy.isConfigured() }?.let { it.user to it.password }

    fun dropLegacyPassword() {
        if (legacy.load().password.isNotEmpty()) {
            // The login moves to lastUser first, so the form still shows it.
            if (prefs.getString("last_user", null) == null) lastUser = legacy.load().user
            legacy.forget()
        }
    }

    companion object {
        /** Trims, adds https:// when no scheme is given and drops trailing slashes. */
        fun normalizeUrl(url: String): String {
            val t = url.trim()
            val withScheme = if (t.contains("://")) t else "https://$t"
            return withScheme.trimEnd('/')
        }
    }
}
