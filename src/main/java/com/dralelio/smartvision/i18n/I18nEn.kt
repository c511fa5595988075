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
        "Аккаунт" to "Account",
        "Пользователь" to "User",
        "все аккаунты" to "all accounts",
        "не назначен" to "not assigned",
        "Роль" to "Role",
        "Суперпользователь" to "Superuser",
        "нет" to "none",
        "Сервер" to "Server",
        "Версия" to "Version",
        "Оплата просрочена. Доступ будет приостановлен, если не оплатить счёт." to "Payment is overdue. Access will be suspended unless the invoice is paid.",
        "Оформление" to "Appearance",
        "Авто следует теме телефона." to "Auto follows the phone's theme.",
        "Язык" to "Language",
        "Мои телефоны" to "My phones",
        "Загрузка" to "Loading",
        "Телефон" to "Phone",
        "этот" to "this one",
        "версия {v} · был {v2}" to "version {v} · seen {v2}",
        "Отключить телефон {name}" to "Disconnect phone {name}",
        "Отключённый телефон выходит сразу: его вход перестаёт работать, пароль знать не нужно." to "A disconnected phone is signed out at once: its sign-in stops working, no password needed.",
        "Открыть веб-кабинет" to "Open the web account",
        "Выйти" to "Sign out",
        "Выйти из аккаунта?" to "Sign out of the account?",
        "Логин и пароль придётся ввести снова." to "You will have to enter the login and password again.",
        "Отключить телефон" to "Disconnect phone",
        "Отключить «{name}»? На нём придётся войти заново." to "Disconnect “{name}”? It will have to sign in again.",
        "Отключить" to "Disconnect",
        "Администратор: видит оборудование всех аккаунтов и может всё." to "Administrator: sees the equipment of all accounts and can do everything.",
        "Владелец: правит оборудование, управляет пользователями и оплачивает счета." to "Owner: edits equipment, manages users and pays invoices.",
        "Оператор: правит оборудование и настройки, пользователями не управляет." to "Operator: edits equipment and settings, does not manage users.",
        "Наблюдатель: смотрит видео, карту и отчёты, ничего не меняет." to "Viewer: watches video, the map and reports, changes nothing.",
        "Учётная запись не привязана к аккаунту: оборудования в ней нет. Обратитесь к владельцу аккаунта." to "The user is not linked to an account: there is no equipment. Contact the account owner.",
        "Телефон отключён" to "Phone disconnected",
        "Отмена" to "Cancel",
        "Скрыть пароль" to "Hide password",
        "Показать пароль" to "Show password",
        "Назад" to "Back",
        "Вход" to "Sign in",
        "Войдите, чтобы продолжить" to "Sign in to continue",
        "Повторите через {sec} с" to "Retry in {sec} s",
        "Войти" to "Sign in",
        "Доступ выдаёт администратор" to "Access is granted by the administrator",
        "Адрес сервера" to "Server address",
        "Вернуть по умолчанию" to "Reset to default",
        "Проверяем связь с сервером" to "Checking the connection to the server",
        "Сервер на связи · {latency} мс" to "Server online · {latency} ms",
        "Нет связи с сервером · повторить" to "No connection to the server · retry",
        "Нет подключения к интернету" to "No internet connection",
        "Не удалось войти" to "Could not sign in",
        "Повторить" to "Retry",
        "Доступ приостановлен" to "Access suspended",
        "Причина: неоплата. Оборудование продолжает опрашиваться, история не прервётся. После оплаты доступ вернётся сам, в течение минуты." to "Reason: non-payment. The equipment is still polled and the history will not break. After payment access comes back by itself within a minute.",
        "Открыть биллинг" to "Open billing",
        "аккаунт не назначен" to "no account assigned",
        "администратор" to "administrator",
        "Все разделы в панели снизу." to "All sections are in the bar below.",
        "ТЕМА" to "THEME",
        "ЯЗЫК" to "LANGUAGE",
        "Ещё" to "More",
        "Объекты" to "Objects",
        "Видеомониторинг" to "Video monitoring",
        "Трекинг" to "Tracking",
        "Смарт КПП" to "Smart gate",
        "Отчёты" to "Reports",
        "Аналитика" to "Analytics",
        "Геозоны" to "Geofences",
        "Здания" to "Buildings",
        "Ретрансляторы" to "Retranslators",
        "Биллинг" to "Billing",
        "Оповещения" to "Alerts",
        "Камеры" to "Cameras",
        "Пользователи" to "Users",
        "вкладка\u0004Объекты" to "Objects",
        "вкладка\u0004Видео" to "Video",
        "вкладка\u0004Трекинг" to "Tracking",
        "вкладка\u0004КПП" to "Gate",
        "вкладка\u0004Отчёты" to "Reports",
        "вкладка\u0004Аналитика" to "Analytics",
        "вкладка\u0004Геозоны" to "Zones",
        "вкладка\u0004Здания" to "Buildings",
        "вкладка\u0004Ретранс." to "Retrans.",
        "вкладка\u0004Биллинг" to "Billing",
        "вкладка\u0004Тревоги" to "Alerts",
        "вкладка\u0004Камеры" to "Cameras",
        "вкладка\u0004Люди" to "People",
        "Ошибка загрузки" to "Download error",
        "Доступна версия {version}" to "Version {version} is available",
        "Установлена: {VERSION_NAME}" to "Installed: {VERSION_NAME}",
        "Пропустить" to "Skip",
        "Загрузка обновления" to "Downloading the update",
        "Не удалось обновить" to "Could not update",
        "Закрыть" to "Close",
        "установка\u0004Обновить" to "Update",

        // ── billing ──
        "Биллинг" to "Billing",
        "тариф «{it}»" to "plan “{it}”",
        "Оплата" to "Payment",
        "Не удалось начать оплату" to "Could not start the payment",
        "Счёт № {number}" to "Invoice No. {number}",
        "Загрузка биллинга" to "Loading billing",
        "Биллинга нет" to "No billing",
        "Учётная запись не привязана к аккаунту клиента." to "This user is not linked to a client account.",
        "Публичная оферта" to "Public offer",
        "К оплате" to "To pay",
        "Счета" to "Invoices",
        "Оферта принята {v}" to "Offer accepted {v}",
        ", редакция {offerAcceptedVersion}" to ", edition {offerAcceptedVersion}",
        "СТАТУС" to "STATUS",
        "оплатить до {v}" to "pay by {v}",
        "отключение {v}" to "cut-off {v}",
        "Задолженности нет" to "Nothing owed",
        "Доступ приостановлен за неоплату. Оборудование опрашивается, история не прервётся; после оплаты доступ вернётся сам." to "Access is suspended for non-payment. The equipment is still polled and the history goes on; access returns by itself after payment.",
        "Приём оплаты работает в тестовом режиме: деньги не списываются." to "Payments are in test mode: no money is charged.",
        "Проверяем оплату" to "Checking the payment",
        "Оплатить может владелец аккаунта." to "The account owner can pay.",
        "Чтобы оплатить, примите условия оферты ниже." to "To pay, accept the offer terms below.",
        "Счёт для оплаты" to "Invoice for payment",
        "Оплатить счёт № {number}: {debt}" to "Pay invoice No. {number}: {debt}",
        "Оплатить {debt}" to "Pay {debt}",
        "Банк ещё не ответил. Если деньги списались, доступ вернётся сам в течение минуты." to "The bank has not answered yet. If the money was charged, access returns by itself within a minute.",
        "Проверить оплату" to "Check the payment",
        "Оферта" to "Offer",
        "Оплата идёт по публичной оферте. Прочитайте её и примите условия: без этого сервер платёж не примет." to "Payment is made under the public offer. Read it and accept its terms: without that the server will not take a payment.",
        "Прочитать" to "Read",
        "Принимаю условия" to "I accept the terms",
        "Тариф" to "Plan",
        "Тариф не назначен: оборудование без ограничений, счета не выставляются." to "No plan assigned: equipment is unlimited and no invoices are issued.",
        "{price} / мес" to "{price} / month",
        "Камеры" to "Cameras",
        "Приборы" to "Devices",
        "Аванс" to "Advance",
        "{used} из {limit}" to "{used} of {limit}",
        "{used}, без ограничения" to "{used}, no limit",
        "№ {number} за {period}" to "No. {number} for {period}",
        "до {v}" to "by {v}",
        "долг {debt}" to "owed {debt}",
        "Оплатить этот счёт" to "Pay this invoice",
        "Платежи" to "Payments",
        "чек {it}" to "receipt {it}",
        "Реквизиты плательщика" to "Payer details",
        "Способ оплаты" to "Payment method",
        "Организация" to "Organisation",
        "ООО «Ромашка»" to "Camomile LLC",
        "ИНН" to "INN",
        "реквизиты\u0004КПП" to "KPP",
        "Юридический адрес" to "Legal address",
        "Почта для закрывающих документов" to "E-mail for closing documents",
        "Сохранить реквизиты" to "Save details",
        "Условия оферты приняты" to "Offer terms accepted",
        "Оплата прошла" to "Payment went through",
        "Платёж не прошёл: {statusTitle}" to "The payment did not go through: {statusTitle}",
        "Реквизиты сохранены" to "Details saved",
        "Печать или PDF" to "Print or PDF",

        // ── dashboard, alerts ──

        // ── users ──

        // ── objects ──

        // ── video, cameras ──

        // ── gate ──

        // ── tracking ──

        // ── geofences ──

        // ── buildings ──

        // ── reports ──
        "выбрать" to "choose",
        "Дальше" to "Next",
        "Время" to "Time",
        "кнопка\u0004Готово" to "Done",
        "Нет данных за период" to "No data for the period",
        "Коснитесь графика, чтобы увидеть значения" to "Touch the chart to see the values",
        "График: {title}" to "Chart: {title}",
        "Ещё {silent} без этого показания" to "{silent} more without this reading",
        "да" to "yes",
        "нет строк" to "no rows",
        "Итого по {n}" to "Total of {n}",
        "За день" to "For the day",
        "Итого" to "Total",
        "Итого по всем ({n})" to "Total of all ({n})",
        ": итого" to ": total",
        "Итого по всем" to "Total of all",
        "Сегодня" to "Today",
        "Вчера" to "Yesterday",
        "7 дней" to "7 days",
        "30 дней" to "30 days",
        "период\u0004Свой" to "Custom",
        "<th>Прибор</th>" to "<th>Tracker</th>",
        "Печать на этом телефоне недоступна" to "Printing is not available on this phone",
        "Не удалось подготовить печать" to "Could not prepare printing",
        "В отчёте нет ни одной таблицы" to "The report has no tables",
        "Трассировка не выгрузилась: {message}" to "The trace was not exported: {message}",
        "Файл сохранён" to "File saved",
        "Не удалось сохранить файл" to "Could not save the file",
        "Не удалось отправить файл" to "Could not share the file",
        "Новый отчёт" to "New report",
        "Нет приборов" to "No trackers",
        "Все приборы ({n})" to "All trackers ({n})",
        "Приборы не выбраны" to "No trackers chosen",
        "Выбрано {n} из {total}" to "{n} of {total} chosen",
        "Период" to "Period",
        "начало" to "start",
        "конец" to "end",
        "Строится…" to "Building…",
        "Отменить" to "Cancel",
        "Построить" to "Build",
        "Выбрать все" to "Select all",
        "Снять все" to "Clear all",
        "Период: с {v} по {v2}" to "Period: from {v} to {v2}",
        "Приборов: {n} · точек: {points} · {ms} мс" to "Trackers: {n} · points: {points} · {ms} ms",
        "По дням" to "By days",
        "Скачать трек CSV" to "Download the track as CSV",
        "Выгрузка" to "Export",
        "Файл" to "File",
        "Сохранить" to "Save",
        "Поделиться" to "Share",
        "Выберите шаблон" to "Choose a template",
        "Выберите хотя бы один прибор" to "Choose at least one tracker",
        "Укажите начало и конец периода: конец позже начала" to "Set the start and end of the period: the end after the start",
        "Построение отменено" to "Build cancelled",
        "Отчёт ещё не построен" to "The report is not built yet",
        "Отчёт" to "Report",
        "все ({n})" to "all ({n})",
        " и ещё {v}" to " and {v} more",
        "Приборы: {it}" to "Trackers: {it}",
        "Построен {v} · точек {points}" to "Built {v} · points {points}",

        // ── retranslators ──
    )

    fun plurals(): Map<String, Array<String>> = mapOf(
        // ── core ──

        // ── login, shell, account, update ──

        // ── billing ──
        "просрочено {n} день\u0000просрочено {n} дня" to arrayOf("{n} day overdue", "{n} days overdue"),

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
