package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.lazy.LazyListScope
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.data.api.flag
import com.dralelio.smartvision.i18n.tr

/**
 * Pairs the API direction value with its label; as a top-level val it is built once, so tr runs
 * only on first use.
 */
private val DIRECTIONS = listOf("in" to tr("Въезд"), "out" to tr("Выезд"))
/**
 * Seven labels ordered Monday first.
 */
private val WEEK_SHORT = listOf(tr("Пн"), tr("Вт"), tr("Ср"), tr("Чт"), tr("Пт"), tr("Сб"), tr("Вс"))

/** Settings list items for a gate post ([GateRow]). */
fun LazyListScope.gateSettingsItems(vm: GateCardViewModel) {
    // Without a loaded card no settings items are emitted.
    val card = vm.card ?: return
    // Keys must stay unique and stable so the lazy list keeps each card's state; a duplicate key
    // throws.
    item(key = "st-post") { PostSettings(vm, card.row) }
    item(key = "st-sched") { ScheduleCard(vm, card.row) }
    item(key = "st-cams") { CamerasCard(vm, card) }
    item(key = "st-relays") { RelaysCard(vm, card) }
    item(key = "st-hook") { HookCard(vm, card) }
    item(key = "st-del") { DeletePost(vm, card.row) }
}

/** Full post form; unset fields keep the values of [r]. */
fun postForm(
    r: GateRow,
    name: String = r.name, address: String = r.address, freeExit: Boolean = r.freeExit,
    fuzzy: Boolean = r.fuzzy, notifyBlack: Boolean = r.notifyBlack,
    notifyUnknown: Boolean = r.notifyUnknown, active: Boolean = r.isActive,
    cooldown: Int = r.cooldown, minConf: Double = r.minConfidence,
): Map<String, Any?> = mapOf(
    "name" to name, "address" to address, "mode" to r.mode, "free_exit" to flag(freeExit),
    "fuzzy_match" to flag(fuzzy), "notify_black" to flag(notifyBlack), "notify_unknown" to flag(notifyUnknown),
    "is_active" to flag(active), "open_cooldown_sec" to cooldown, "min_confidence" to minConf,
)
