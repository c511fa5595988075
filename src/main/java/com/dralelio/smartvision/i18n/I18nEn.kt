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
        "{v} км²" to "{v} km²",
        "{v} га" to "{v} ha",
        "{v} м²" to "{v} m²",
        "{v} км" to "{v} km",
        "{v} м" to "{v} m",
        "Неизвестный тип зоны" to "Unknown zone type",
        "Нужно минимум {n} вершины" to "At least {n} vertices are needed",
        "Нужно минимум {n} точки" to "At least {n} points are needed",
        "Нужно минимум {n} точка" to "At least {n} point is needed",
        "Слишком много точек (максимум {n})" to "Too many points (at most {n})",
        "Координаты вне допустимого диапазона" to "Coordinates out of range",
        "Радиус должен быть от 1 м до 500 км" to "The radius must be from 1 m to 500 km",
        "Ширина коридора должна быть от 1 м до 100 км" to "The corridor width must be from 1 m to 100 km",
        "Геозоны" to "Geofences",
        "Журнал событий" to "Event log",
        "Выгрузить в GeoJSON" to "Export to GeoJSON",
        "Зона" to "Zone",
        "Зон пока нет" to "No zones yet",
        "Нарисуйте первую: площадку, коридор маршрута или круг вокруг точки." to "Draw the first one: a site, a route corridor or a circle around a point.",
        "Зоны заводит владелец аккаунта." to "Zones are set up by the account owner.",
        "Журнал зон" to "Zone log",
        "полигон" to "polygon",
        "коридор" to "corridor",
        "круг" to "circle",
        "все приборы" to "all devices",
        "приборов {n}" to "{n} devices",
        "внутри {insideCount}" to "{insideCount} inside",
        "Журнал не загрузился" to "The log did not load",
        "Журнал" to "Log",
        "Событий нет" to "No events",
        "Въезды, выезды, превышения и стоянки появятся здесь." to "Entries, exits, speeding and stops will appear here.",
        "прибор удалён" to "device deleted",
        "{v} км/ч" to "{v} km/h",
        "отправлено" to "sent",
        "Зона включена" to "Zone on",
        "Зона выключена" to "Zone off",
        "Полигон" to "Polygon",
        "Коридор" to "Corridor",
        "Круг" to "Circle",
        "Зона не найдена" to "Zone not found",
        "Новая зона" to "New zone",
        "Загрузка" to "Loading",
        "Зона «{name}»" to "Zone “{name}”",
        "Добавить" to "Add",
        "Сохранить" to "Save",
        "Укажите название зоны" to "Enter the zone name",
        "Зона добавлена" to "Zone added",
        "Сохранено" to "Saved",
        "Отменить" to "Undo",
        "Удалить вершину" to "Delete vertex",
        "Заново" to "Start over",
        "Вид" to "Type",
        "Радиус, м" to "Radius, m",
        "Ширина коридора, м" to "Corridor width, m",
        "Название" to "Name",
        "Площадка, склад, маршрут" to "Site, warehouse, route",
        "Описание" to "Description",
        "Для своих" to "For your team",
        "Цвет" to "Colour",
        "Приборы" to "Devices",
        "Ни один не отмечен: зона следит за ВСЕМИ приборами аккаунта." to "None ticked: the zone watches ALL devices of the account.",
        "Зона следит только за отмеченными." to "The zone watches only the ticked ones.",
        "Приборов в аккаунте нет" to "The account has no devices",
        "Оповещения" to "Alerts",
        "Въезд в зону" to "Entering the zone",
        "Выезд из зоны" to "Leaving the zone",
        "считается, когда машина ушла на 50 м за границу: стоянка на границе не шлёт сотню сообщений" to "counted once the vehicle is 50 m past the border: standing on the border does not send a hundred messages",
        "Превышение скорости" to "Speeding",
        "км/ч внутри зоны" to "km/h inside the zone",
        "Долгая стоянка" to "Long stop",
        "минут внутри зоны" to "minutes inside the zone",
        "Долгое отсутствие" to "Long absence",
        "часов без визита" to "hours without a visit",
        "Пауза между оповещениями" to "Pause between alerts",
        "минут" to "minutes",
        "Пусто или 0: правило выключено. Оповещения уходят каналами аккаунта (Telegram, почта) с тихими часами и лимитом в час." to "Empty or 0: the rule is off. Alerts go through the account's channels (Telegram, email) with quiet hours and an hourly limit.",
        "выключенная не рисуется на карте мониторинга и не шлёт оповещений" to "a zone that is off is not drawn on the monitoring map and sends no alerts",
        "Коснитесь карты: центр круга. Радиус тянется белой ручкой или задаётся числом." to "Tap the map: the circle's centre. Drag the white handle or type a number for the radius.",
        "Радиус {v} · {v2}. Центр и ручку можно тянуть, удерживая." to "Radius {v} · {v2}. Press and hold to drag the centre or the handle.",
        "Касайтесь карты: каждое касание ставит вершину." to "Tap the map: each tap places a vertex.",
        "Вершин {n}, ещё {need} до готовой фигуры." to "{n} vertices, {need} more to finish the shape.",
        "Вершин {n} · {n2}." to "{n} vertices · {n2}.",
        "длина {v}" to "length {v}",
        "{base} Вершину тянут, удерживая; серединка ребра по касанию становится вершиной." to "{base} Press and hold a vertex to drag it; tapping an edge's midpoint makes it a vertex.",
        "Зоны выгружены" to "Zones exported",
        "Не удалось выгрузить" to "Could not export",
        "въезд" to "entry",
        "выезд" to "exit",
        "скорость > {notifySpeedKmh} км/ч" to "speed > {notifySpeedKmh} km/h",
        "стоянка > {notifyStayMin} мин" to "stop > {notifyStayMin} min",
        "отсутствие > {notifyAbsentHours} ч" to "absence > {notifyAbsentHours} h",
        "нет" to "none",
        "Зона не найдена: её могли удалить" to "Zone not found: it may have been deleted",
        "Геозона" to "Geofence",
        " · выключена" to " · off",
        "Загрузка зоны" to "Loading the zone",
        "все приборы аккаунта" to "all devices of the account",
        "{n} выбранных" to "{n} selected",
        "Сейчас внутри" to "Inside now",
        "Площадь" to "Area",
        "Длина" to "Length",
        "Периметр" to "Perimeter",
        "Ширина коридора" to "Corridor width",
        "Радиус" to "Radius",
        "{cooldownMin} мин" to "{cooldownMin} min",
        "Аккаунт" to "Account",
        "Изменить" to "Edit",
        "Удалить" to "Delete",
        "Журнал зоны" to "Zone log",
        "Удалить зону" to "Delete zone",
        "Удалить «{name}»? Журнал её событий уйдёт вместе с ней." to "Delete “{name}”? Its event log goes with it.",
        "Зона удалена" to "Zone deleted",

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
        "{n} зона · включено {on}\u0000{n} зоны · включено {on}" to arrayOf("{n} zone · {on} on", "{n} zones · {on} on"),

        // ── buildings ──

        // ── reports ──

        // ── retranslators ──
    )
}
