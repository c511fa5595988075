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
        "Пользователи" to "Users",
        "Пользователь" to "User",
        "Загрузка пользователей" to "Loading users",
        "Пользователей нет" to "No users",
        "Нажмите «Пользователь», чтобы дать доступ сотруднику." to "Tap “User” to give an employee access.",
        "Оператор управляет оборудованием и открывает ворота, наблюдатель только смотрит. Владельца назначает администратор." to "An operator controls the equipment and opens the gates, a viewer only watches. The owner is assigned by the administrator.",
        "вы" to "you",
        "отключён" to "disabled",
        "вход {v}" to "signed in {v}",
        "ещё не входил" to "never signed in",
        "Роль" to "Role",
        "Может входить" to "Can sign in",
        "без этого вход в кабинет и в приложения закрыт; действия в журналах сохраняются" to "without it the web cabinet and the apps are closed; actions in the logs are kept",
        "Новый пароль" to "New password",
        "не короче 8 знаков" to "at least 8 characters",
        "Сменить пароль" to "Change password",
        "Пароль изменён" to "Password changed",
        "Пароль передайте человеку сами. Телефоны, на которых вход уже выполнен, останутся в системе." to "Give the password to the person yourself. Phones that are already signed in stay signed in.",
        "Отключить {username}?" to "Disable {username}?",
        "Вход в кабинет и в приложения для этой учётной записи закроется. Включить обратно можно здесь же." to "This account will no longer sign in to the web cabinet and the apps. You can turn it back on here.",
        "Отключить" to "Disable",
        "Новый пользователь" to "New user",
        "Добавить" to "Add",
        "Укажите логин" to "Enter a login",
        "Задайте пароль" to "Set a password",
        "Пользователь добавлен" to "User added",
        "Логин" to "Login",
        "например, ivanov" to "e.g. ivanov",
        "Пароль" to "Password",
        "Логин и пароль передайте человеку сами: с ними открывается вход в кабинет и в приложения." to "Give the login and password to the person yourself: they open the web cabinet and the apps.",
        "Роль изменена" to "Role changed",
        "Вход разрешён" to "Sign-in allowed",
        "Пользователь отключён" to "User disabled",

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
        "{n} пользователь · входят {on}\u0000{n} пользователя · входят {on}" to
            arrayOf("{n} user · {on} can sign in", "{n} users · {on} can sign in"),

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
