/*
 * Defines the ordered list of app sections and filters it for a signed-in user; graphOf builds a
 * route by prefixing the key, so "tracking" becomes "g_tracking".
 */
package com.dralelio.smartvision.ui.nav

import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.icons.PanoIcons

/**
 * Admits a user who has an account or is a superuser; reports and billing share this check.
 */
private val hasAccount: (Me) -> Boolean = { me -> me.hasAccount || me.isSuperuser }

/**
 * The list is built once when the file's values initialize, so labels are translated at that
 * point, while icons stay lambdas that are read on each call; availableSections keeps this order.
 */
val SECTIONS = listOf(
    Section("objects", tr("Объекты"), trp("вкладка", "Объекты"), { PanoIcons.list }, true),
    Section("video", tr("Видеомониторинг"), trp("вкладка", "Видео"), { PanoIcons.video }, true),
    Section("tracking", tr("Трекинг"), trp("вкладка", "Трекинг"), { PanoIcons.map }, true),
    Section("gate", tr("Смарт КПП"), trp("вкладка", "КПП"), { PanoIcons.gate }, true),
    Section("reports", tr("Отчёты"), trp("вкладка", "Отчёты"), { PanoIcons.report }, true,
        hasAccount),
    Section("dashboard", tr("Аналитика"), trp("вкладка", "Аналитика"), { PanoIcons.dash }, true),
    Section("geofences", tr("Геозоны"), trp("вкладка", "Геозоны"), { PanoIcons.zone }, true),
    Section("buildings", tr("Здания"), trp("вкладка", "Здания"), { PanoIcons.build }, true),
    Section("retrans", tr("Ретрансляторы"), trp("вкладка", "Ретранс."), { PanoIcons.relay }, true),
    Section("billing", tr("Биллинг"), trp("вкладка", "Биллинг"), { PanoIcons.bill }, true,
        hasAccount),
    Section("alerts", tr("Оповещения"), trp("вкладка", "Тревоги"), { PanoIcons.bell }, true),
    Section("cameras", tr("Камеры"), trp("вкладка", "Камеры"), { PanoIcons.cam }, true),
    Section("users", tr("Пользователи"), trp("вкладка", "Люди"), { PanoIcons.users }, true,
        { me -> me.canManageUsers }),
)

/**
 * Every entry currently sets ready to true, so only need filters; a user with no account, no
 * superuser flag and no user-management rights gets 10 of the 13 sections.
 */
fun availableSections(me: Me): List<Section> =
    SECTIONS.filter { it.ready && it.need(me) }

/** Route string for a section key. */
fun graphOf(key: String): String = "g_$key"
