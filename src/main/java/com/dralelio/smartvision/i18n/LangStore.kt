package com.dralelio.smartvision.i18n

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat

/** Память и применение языка. Сохранённый (даже дефолтный при первом запуске) даёт стабильность. */
object LangStore {
    private const val PREFS = "pano"   // общий префс приложения
    private const val KEY = "lang"

    /** При старте: сохранённый язык; если не задан — дефолт (и отметить). */
    fun load(ctx: Context, hadSignIn: Boolean) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = sp.getString(KEY, null)
        val code = saved ?: I18n.defaultLang(hadSignIn, systemCode())
        // Persisting the default keeps the language fixed after a later sign-in or system language
        // change.
        if (saved == null) sp.edit().putString(KEY, code).apply()   // фиксируем дефолт сразу
        I18n.setLang(code)
    }

    /**
     * Сменить язык: сохранить и ПЕРЕЗАПУСТИТЬ приложение.
     * Холодный рестарт (launch-intent) пересоздаёт всё с новыми строками. commit() — запись
     * на диск до завершения процесса.
     */
    fun set(activity: Activity, code: String) {
        if (code == I18n.lang) return
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).commit()
        // Without a launch intent, the saved code takes effect only on the next start.
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        activity.finishAffinity()
        // Killing the process makes load() run again, so the new language is picked up.
        Runtime.getRuntime().exit(0)
    }

    /**
     * System resources give the device locale rather than the app's configuration.
     */
    @Suppress("DEPRECATION")
    private fun systemCode(): String? = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)?.language
}
