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
        "Аналитика" to "Analytics",
        "все аккаунты" to "all accounts",
        "администратор" to "administrator",
        "Проверить камеры сейчас" to "Check cameras now",
        "Проверка запущена" to "Check started",
        "Аккаунт" to "Account",
        "Загрузка аналитики" to "Loading analytics",
        "Всего камер" to "Cameras",
        "Онлайн" to "Online",
        "Офлайн" to "Offline",
        "SLA выполнен" to "SLA met",
        "Окно SLA" to "SLA window",
        "{slaWindowHours} ч" to "{slaWindowHours} h",
        "1 мин" to "1 min",
        "1 ч" to "1 h",
        "24 ч" to "24 h",
        "7 дн" to "7 d",
        "30 дн" to "30 d",
        "Простои" to "Downtime",
        "Простоев нет" to "No downtime",
        "Простои: максимум {v}" to "Downtime: at most {v}",
        "Задержка, мс" to "Latency, ms",
        "Нет данных" to "No data",
        "SLA по камерам" to "SLA by camera",
        "Камер нет" to "No cameras",
        "Состояние" to "Status",
        "Онлайн {online}" to "Online {online}",
        "Офлайн {offline}" to "Offline {offline}",
        "Последние простои" to "Recent downtime",
        "Простоев не было" to "No downtime yet",
        "Оповещения" to "Alerts",
        "есть несохранённые изменения" to "unsaved changes",
        "Сохранить" to "Save",
        "Сохранено" to "Saved",
        "Загрузка настроек" to "Loading settings",
        "Ваша роль позволяет смотреть настройки, но не менять их." to "Your role lets you view the settings but not change them.",
        "Общее" to "General",
        "Оповещения включены" to "Alerts on",
        "Отправлять в Telegram" to "Send to Telegram",
        "Чаты не подключены. Откройте ссылку: бот предложит подключить этот чат или группу." to
            "No chats connected. Open the link: the bot will offer to connect this chat or group.",
        "группа" to "group",
        "личный" to "private",
        "Отключить чат {title}" to "Disconnect chat {title}",
        "Чат отключён" to "Chat disconnected",
        "Код подключения: {code}" to "Connection code: {code}",
        "Подключить чат" to "Connect a chat",
        "Новый код" to "New code",
        "Оповещения уходят через свой бот аккаунта, а не через бота Dralelio." to
            "Alerts go out through the account's own bot, not the Dralelio bot.",
        "Свой бот (необязательно)" to "Own bot (optional)",
        "Токен задан" to "Token set",
        "Токен бота" to "Bot token",
        "ID чатов через запятую" to "Chat IDs, comma-separated",
        "Проверить Telegram" to "Test Telegram",
        "Почта" to "Email",
        "Отправлять на почту" to "Send by email",
        "Сервер SMTP" to "SMTP server",
        "Порт" to "Port",
        "Пользователь" to "User",
        "Пароль" to "Password",
        "Пароль задан" to "Password set",
        "Отправитель" to "Sender",
        "Получатели через запятую" to "Recipients, comma-separated",
        "Проверить почту" to "Test email",
        "Когда сообщать" to "When to alert",
        "SLA ниже цели" to "SLA below target",
        "Своя цель SLA, % (пусто: цель камеры)" to "Own SLA target, % (blank: the camera's target)",
        "Камера лежит дольше порога" to "Camera down longer than the threshold",
        "Порог простоя, с" to "Downtime threshold, s",
        "Несколько отказов подряд" to "Several failures in a row",
        "Отказов подряд" to "Failures in a row",
        "Высокая задержка" to "High latency",
        "Порог задержки, мс" to "Latency threshold, ms",
        "Камера вернулась" to "Camera recovered",
        "Время" to "Time",
        "Часовой пояс" to "Time zone",
        "Пауза между оповещениями по камере, мин" to "Pause between alerts per camera, min",
        "Тихие часы" to "Quiet hours",
        "Вне окна сообщения откладываются" to "Outside the window messages are held back",
        "С" to "From",
        "До" to "To",
        "Не больше оповещений в час (0: без предела)" to "At most alerts per hour (0: no limit)",
        "Минимум замеров для SLA" to "Minimum samples for SLA",
        "Журнал" to "Log",
        "Оповещений не было" to "No alerts yet",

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
