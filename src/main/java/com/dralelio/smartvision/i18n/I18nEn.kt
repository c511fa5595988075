package com.dralelio.smartvision.i18n

/**
 * English texts, keyed by the Russian source text (a context key is "ctx\u0004msg").
 * Plurals are keyed by the Russian one and few forms joined by \u0000 and give [singular, plural].
 * Each area keeps its own block.
 */
object I18nEn {
    fun strings(): Map<String, String> = mapOf(
        // ── core: session, client, helpers ──
        "Нет связи с сервером" to "No connection to the server",
        "Войдите заново: приложение перешло на новый способ входа." to "Please sign in again: the app has moved to a new way of signing in.",
        "Срок входа вышел. Войдите заново." to "Your session has expired. Please sign in again.",
        "Учётная запись отключена." to "The account is disabled.",
        "Этот телефон отключён от учётной записи. Войдите заново." to "This phone was disconnected from the account. Please sign in again.",
        "Некорректный путь: {path}" to "Invalid path: {path}",
        "Сервер ответил {code}" to "The server answered {code}",
        "Доступ приостановлен из-за неоплаты" to "Access is suspended for non-payment",
        "Вход не принят: войдите заново" to "Sign-in was not accepted: please sign in again",
        "Сервер ответил не в том формате ({path})" to "The server answered in an unexpected format ({path})",
        "Сервер отклонил запрос" to "The server rejected the request",
        "Сервер не ответил вовремя. Попробуйте ещё раз." to "The server did not answer in time. Please try again.",
        "Нет связи с сервером. Проверьте интернет и адрес сервера." to "No connection to the server. Check the internet and the server address.",
        "Не удалось установить защищённое соединение с сервером" to "Could not set up a secure connection to the server",
        "Введите логин и пароль" to "Enter login and password",
        "Адрес сервера указан неверно" to "The server address is invalid",
        "Сервер не ответил за 15 с. Попробуйте ещё раз." to "The server did not answer within 15 s. Please try again.",
        "Неверный логин или пароль" to "Wrong login or password",
        "Слишком много попыток входа. Подождите и попробуйте снова." to "Too many sign-in attempts. Wait and try again.",
        "Сервер не поддерживает вход приложения 3.0. Обновите сервер или проверьте адрес." to "The server does not support app 3.0 sign-in. Update the server or check the address.",
        "Сервер ответил ошибкой {code}. Попробуйте позже." to "The server answered with error {code}. Try again later.",
        "Сервер ответил не в том формате" to "The server answered in an unexpected format",
        "Вход не удался" to "Sign-in failed",
        "Камера {id}" to "Camera {id}",
        "Отправлено" to "Sent",
        "Прибор" to "Device",
        "Транк" to "Trunk",
        "Камера" to "Camera",
        "Шаблон" to "Template",
        "Не удалось" to "Failed",
        "Нет приложения, чтобы открыть ссылку" to "No app to open the link",
        "Не удалось открыть файл для записи" to "Could not open the file for writing",
        "Файл больше {n} МБ" to "The file is larger than {n} MB",
        "Не удалось прочитать файл" to "Could not read the file",
        "нет данных" to "no data",
        "{n} с назад" to "{n} s ago",
        "{n} мин назад" to "{n} min ago",
        "{n} ч назад" to "{n} h ago",
        "{n} сут назад" to "{n} d ago",
        "н/д" to "n/a",
        "Авто" to "Auto",
        "Светлая" to "Light",
        "Тёмная" to "Dark",

        // ── login, shell, account, update ──

        // ── billing ──

        // ── dashboard, alerts ──

        // ── users ──

        // ── objects ──

        // ── video, cameras ──

        // ── gate ──

        // ── tracking ──

        // ── geofences ──

        // ── buildings ──

        // ── reports ──

        // ── retranslators ──
    )

    fun plurals(): Map<String, Array<String>> = mapOf(
        // ── core ──

        // ── login, shell, account, update ──

        // ── billing ──

        // ── dashboard, alerts ──

        // ── users ──

        // ── objects ──

        // ── video, cameras ──

        // ── gate ──

        // ── tracking ──

        // ── geofences ──

        // ── buildings ──

        // ── reports ──

        // ── retranslators ──
    )
}
