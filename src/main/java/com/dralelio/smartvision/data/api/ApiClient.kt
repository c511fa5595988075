package com.dralelio.smartvision.data.api

import com.dralelio.smartvision.i18n.I18n
import okhttp3.Request

/** При английском интерфейсе добавляет заголовок языка. */
fun Request.Builder.withLang(): Request.Builder =
    if (I18n.isEn) header(LANG_HEADER, "en") else this

const val UA = "DralelioSmartVision-Android/3.3"
const val LANG_HEADER = "X-Pano-Lang"
/**
 * Hold time is in milliseconds: 60000 is one minute.
 */
private const val SUSPEND_HOLD_MS = 60000L
/**
 * Timeout is in seconds, unlike the hold above.
 */
private const val TIMEOUT_SEC = 20L

/** Префиксы путей, которые не блокируются при приостановке аккаунта. */
internal val SUSPEND_EXEMPT = listOf("/api/billing/", "/api/whoami/", "/api/app/bootstrap/", "/api/mobile/")
