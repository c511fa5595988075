/*
 * Lays out the app's outer frame, with screen content filling the space above an optional bottom
 * tab bar. AppShell filters the navigation sections by billing and derives a lock mode from the
 * blocker and billing. From these it decides whether the bar shows, which tab is highlighted and
 * whether taps are ignored. selectedTabKey maps any section key to the tab that should be
 * highlighted.
 */
package com.dralelio.smartvision.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano

private val BAR_H: Dp = 56.dp

@Composable
fun AppShell(
    env: AppEnv,
    role: Role,
    blocker: Blocker,
    billing: BillingStatus?,
    navPrefs: NavPrefs,
    orgCap: OrgCap?,
    locale: AppLocale?,
    lastOfflineAt: String?,
    selectedKey: String,
    content: @Composable () -> Unit,
) {
    val navController = rememberNavController()
    // Saved across recreation; only the More tab sets it, and never while the lock mode is MODAL.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    // The billing-filtered preferences, not navPrefs, feed both the bar and the detail lookup, so
    // the two agree on which sections exist.
    val safeNav = filterLockedSections(navPrefs, billing)
    val mode = effectiveLockMode(blocker, billing)
    // Without a locale no badge text can be built, so the bar gets an empty label.
    val badge = if (locale != null) billingBadge(billing, locale, lastOfflineAt).label else ""
    // Раздел, чем заменён вкладочный
    val detail = detailFor(selectedKey, safeNav)

    // После смены компоновки/блокировки навигационный стек ещё олицетворяет прежний экран.
    val backStack = navController.currentBackStackEntryFlow.collectAsStateWithLifecycle(null)
    val currentRoute = backStack.value?.destination?.route ?: ""

    Column(Modifier.fillMaxSize().background(Pano.colors.bg)) {
        // Weight 1f lets the content take all height left after the bar, or the whole screen when
        // the bar is hidden.
        Box(Modifier.weight(1f)) {
            // По некоторым направлениям перехода сохраняемое состояние приложения не совпадает
            // с назначением в стеке и фабрикой; при таком расхождении DrillInScreen сам берёт заголовок.
            content()
        }

        // Нижняя панель (BottomNav): первые TABS_COUNT разделов на вкладках + вкладка «Ещё».
        if (mode != LockMode.FULL_BLOCK && safeNav.bottom.isNotEmpty()) {
            // For example, with a TABS_COUNT of 4 and six bottom sections, four become tabs and
            // the last two go to overflow.
            BottomBar(
                tabs = safeNav.bottom.take(TABS_COUNT),
                overflow = safeNav.bottom.drop(TABS_COUNT),
                selectedKey = if (detail != null) detail.key else selectedKey,
                disabled = mode == LockMode.MODAL,
                badge = badge,
                onSelect = ::select,
                onMore = { if (mode != LockMode.MODAL) menuOpen = true },
            )
        }
    }

}

/** Корневой маршрут вкладки, подсвечиваемой в нижней или боковой навигации для данного ключа. */
internal fun selectedTabKey(key: String, nav: NavPrefs): String {
    // A key with its own spec is already a tab root; otherwise a key with a detail entry returns
    // that entry's key, library keys fall under "more", and anything else highlights home.
    if (nav.spec(key) != null) return key
    val det = detailFor(key, nav)
    return when {
        det != null -> det.key
        isLibKey(key) -> "more"
        else -> SectionKeys.HOME
    }
}
