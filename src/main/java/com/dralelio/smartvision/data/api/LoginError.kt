package com.dralelio.smartvision.data.api

// Ошибка входа. kind — для UI, retryAfterSec — через сколько секунд можно повторить.
class LoginError(
    val kind: Kind,
    message: String,
    val retryAfterSec: Int = 0,
) : Exception(message) {
    /**
     * The message only fills Exception.message. retryAfterSec stays 0 for every kind unless the
     * caller passes it.
     */
    enum class Kind {
        /** Пустой логин/пароль. */
        Empty,
        /** Неверная пара логин/пароль. */
        BadCredentials,
        /** Лимит попыток входа. */
        Rate,
        /** Сетевая ошибка. */
        Network,
        /** Сервер не ответил вовремя. */
        Timeout,
        /** Ошибка TLS. */
        Tls,
        /** Ошибка сервера. */
        Server,
        /** Невалидный адрес сервера. */
        BadUrl,
    }
}
