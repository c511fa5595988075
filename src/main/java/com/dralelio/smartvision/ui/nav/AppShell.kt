/*
 * Builds the top-level UI. AppRoot watches the app's auth and suspension flows and shows one of
 * four things: a spinner, the login screen, an offline or suspended blocker, or the signed-in
 * shell. AppShell hosts a single NavHost with a nested graph per section, plus the root-level
 * account and full-screen camera routes. It works out the highlighted tab from the back stack and
 * lays out the bottom bar below, with an optional "more" popover for sections that did not fit.
 * The login, offline, suspended and shell branches write the shared BarState.visible flag during
 * composition, and AppRoot reads that flag afterwards to place toasts. NavController.openTab opens
 * a section's graph while saving and restoring each tab's back stack.
 */
package com.dralelio.smartvision.ui.nav

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.alerts.AlertsScreen
import com.dralelio.smartvision.ui.billing.BillingScreen
import com.dralelio.smartvision.ui.components.BlockerScreen
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.LangPicker
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.ToastHost
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.login.LoginScreen
import com.dralelio.smartvision.ui.openUrl
import com.dralelio.smartvision.ui.reports.ReportsScreen
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import com.dralelio.smartvision.ui.theme.ThemeMode
import com.dralelio.smartvision.ui.theme.ThemeStore
import com.dralelio.smartvision.ui.tracking.TrackingScreen
import com.dralelio.smartvision.ui.users.UsersScreen

/**
 * Height of the tab row itself, without the navigation-bar inset. The toast clearance and the
 * popover offset also add it, so changing it moves all three together.
 */
private val BAR_H: Dp = 56.dp

// Root composable: picks the screen for the current auth state and adds the toast and update hosts.
@Composable
fun AppRoot() {
  // The application object must be a DralelioApp, or this cast throws ClassCastException.
  val app = LocalContext.current.applicationContext as DralelioApp
  val c = Pano.colors
  // collectAsState() without an initial value is only defined for StateFlow, so both auth and
  // suspended are read from their current value on first composition.
  val currentAuth by app.auth.collectAsState()
  val isSuspended by app.suspended.collectAsState()
  // Bottom inset of the system navigation bar, used only for the toast clearance below.
  val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

  Box(Modifier.fillMaxSize().background(c.bg), contentAlignment = Alignment.TopStart) {
    // The when is exhaustive over the Auth states handled here, and each branch replaces the whole
    // content area.
    when (val auth = currentAuth) {
      // Checking leaves BarState.visible untouched, so it keeps whatever value the previous state
      // wrote.
      Auth.Checking -> {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { PanoSpinner() }
      }
      is Auth.SignedOut -> {
        // Signed-out and offline screens have no tab bar, so toasts drop to just above the system
        // inset.
        BarState.visible = false
        LoginScreen(auth.username, auth.message)
      }
      is Auth.Offline -> {
        BarState.visible = false
        BlockerScreen(tr("Нет связи с сервером"), auth.message) {
          // remember(app) keeps the same lambda instance across recompositions while the app
          // object is unchanged; Retry simply calls app.start() again.
          PanoButton(tr("Повторить"), onClick = remember(app) { { app.start() } }, variant = BtnVariant.Primary)
          PanoButton(tr("Выйти"), onClick = remember(app) { { app.signOut() } })
        }
      }
      is Auth.Ready -> {
        // Suspension only matters once bootstrap has succeeded; in the other auth states the
        // suspended flag is ignored.
        if (isSuspended) {
          BarState.visible = false
          SuspendedScreen(app)
        } else {
          AppShell(auth.boot)
        }
      }
    }
    // Toasts float above the tab bar when it is visible.
    val toastClearance = if (BarState.visible) BAR_H + bottomInset + 12.dp else bottomInset + 16.dp
    ToastHost(toastClearance, Modifier.align(Alignment.BottomCenter))
    // Declared last in the Box, so the update host draws above both the screen and the toasts.
    com.dralelio.smartvision.update.UpdateHost()
  }
}

/**
 * The signed-in app: one nested graph per available section (its root route is the section key),
 * the routes several sections share, and the bottom bar with the "more" popover.
 */
@Composable
fun AppShell(boot: Bootstrap) {
  val nav = rememberNavController()
  val sections = availableSections(boot.me)
  // Plain remember rather than rememberSaveable, so the popover closes after configuration changes
  // or process recreation.
  val moreOpen = remember { mutableStateOf(false) }
  val entry by nav.currentBackStackEntryAsState()
  // The full back stack is collected, not just the top entry, because the selected tab may belong
  // to an entry below a shared route.
  val stack by nav.currentBackStack.collectAsState()
  // The section of the newest entry that lies in a section's graph; shared routes keep the tab
  // they were opened from.
  val currentKey = stack.asReversed().firstNotNullOfOrNull { e ->
    e.destination.parent?.route?.takeIf { it.startsWith("g_") }?.removePrefix("g_")
  }
  // selectHandler receives the current tab key and route together with moreOpen, and the same
  // handler serves both the bar and the popover.
  val onSelect = selectHandler(currentKey, entry?.destination?.route, nav, moreOpen)
  // Written on every recomposition of the shell, so AppRoot's toast clearance assumes the bar is
  // shown whenever the shell is.
  BarState.visible = true

  // Registered only while the popover is open, so Back closes it first instead of popping the
  // navigation stack.
  BackHandler(enabled = moreOpen.value) { moreOpen.value = false }
  BoxWithConstraints(Modifier.fillMaxSize()) {
    // The available width is passed as a dp Float; the split decides which sections become bar
    // tabs and which go to the popover.
    val (tabs, overflow) = BarLayout.split(sections, maxWidth.value)
    Column(Modifier.fillMaxSize()) {
      Box(Modifier.weight(1f)) {
        // Every graph below is registered regardless of availability; the available sections only
        // choose the start graph and fill the bar. With no sections at all, the shell starts on
        // the root-level account screen.
        NavHost(nav, startDestination = sections.firstOrNull()?.let { graphOf(it.key) } ?: "account") {
          // One nested graph per section of SECTIONS.
          navigation(route = graphOf("objects"), startDestination = "objects") {
            // Content is called with the destination object as receiver, with the back stack entry
            // passed in.
            composable("objects") { with(ObjectsDestination(nav)) { Content(it) } }
            // src names the source to play first: cam:<id> or ch:<n>.
            val card = listOf(navArgument("id") { type = NavType.LongType },
              navArgument("src") { type = NavType.StringType; nullable = true; defaultValue = null })
            // id is a required Long path segment, while src is an optional query argument that
            // stays null when the query is absent, so object/42 alone is valid.
            composable("object/{id}?src={src}", card) { with(ObjectCardDestination(nav)) { Content(it) } }
          }
          navigation(route = graphOf("video"), startDestination = "video") {
            // The wall content is a value built from nav and then invoked with the
            // AnimatedContentScope receiver and the back stack entry.
            composable("video") { VideoWallContent(nav)(this, it) }
          }
          navigation(route = graphOf("tracking"), startDestination = "tracking") { composable("tracking") { TrackingScreen() } }
          navigation(route = graphOf("gate"), startDestination = "gate") {
            composable("gate") { GateWallContent(nav)(this, it) }
            // The gate card lives inside the gate graph, so opening it keeps the gate tab
            // highlighted.
            composable("gate/{id}", listOf(navArgument("id") { type = NavType.LongType })) { GateCardContent(nav)(this, it) }
          }
          navigation(route = graphOf("dashboard"), startDestination = "dashboard") {
            composable("dashboard") { DashboardContent(nav)(this, it) }
          }
          navigation(route = graphOf("geofences"), startDestination = "geofences") {
            composable("geofences") { GeofencesEntry(nav, it) }
            // -1 in zone_edit asks for a new zone.
            val id = listOf(navArgument("id") { type = NavType.LongType })
            composable("zone/{id}", id) { ZoneEntry(nav, it) }
            composable("zone_edit/{id}", id) { ZoneEditEntry(nav, it) }
          }
          navigation(route = graphOf("buildings"), startDestination = "buildings") {
            composable("buildings") { with(BuildingsDestination(nav)) { Content(it) } }
            composable("building/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
              with(BuildingCardDestination(nav)) { Content(it) }
            }
          }
          navigation(route = graphOf("retrans"), startDestination = "retrans") {
            composable("retrans") { with(RetransDestination(nav)) { Content(it) } }
            // -1 in retrans_edit asks for a new retranslator.
            val id = listOf(navArgument("id") { type = NavType.LongType })
            // retrans/{id} and retrans_edit/{id} are separate patterns from the list route
            // retrans. A Long id is required for both, so a non-numeric segment will not match.
            composable("retrans/{id}", id) { with(RetransCardDestination(nav)) { Content(it) } }
            composable("retrans_edit/{id}", id) { with(RetransEditDestination(nav)) { Content(it) } }
          }
          navigation(route = graphOf("reports"), startDestination = "reports") {
            composable("reports") { ReportsScreen() }
          }
          navigation(route = graphOf("billing"), startDestination = "billing") {
            composable("billing") { BillingScreen() }
          }
          navigation(route = graphOf("cameras"), startDestination = "cameras") {
            composable("cameras") { CamerasListContent(nav)(this, it) }
            // The camera editor sits in the cameras graph, unlike the full-screen camera route
            // further down.
            composable("camera_edit/{id}", listOf(navArgument("id") { type = NavType.LongType })) { CameraEditContent(nav)(this, it) }
          }
          navigation(route = graphOf("alerts"), startDestination = "alerts") { composable("alerts") { AlertsScreen() } }
          navigation(route = graphOf("users"), startDestination = "users") { composable("users") { UsersScreen() } }
          // Account and full-screen camera are outside any "g_" graph, so while they are on top
          // the tab of the entry beneath them stays selected.
          composable("account") { AccountContent(nav)(this, it) }
          composable("cam/{id}", listOf(navArgument("id") { type = NavType.LongType })) { CamFullScreenContent(nav)(this, it) }
        }
      }
      // disabled is always false here, so only the normal selection path of BottomBar is used by
      // the shell.
      BottomBar(
        tabs = tabs,
        overflow = overflow,
        selectedKey = currentKey.orEmpty(),
        disabled = false,
        badge = boot.billingStatus,
        onSelect = onSelect,
        onMore = { moreOpen.value = !moreOpen.value },
      )
    }
    // Drawn after the Column inside BoxWithConstraints, so the scrim and card cover the NavHost
    // and the bar.
    if (moreOpen.value) {
      // A tap outside the card closes it.
      Box(
        Modifier.fillMaxSize().clickable(interactionSource = null, indication = null) { moreOpen.value = false },
        contentAlignment = Alignment.BottomEnd,
      ) {
        // Lifts the card by the bar height, the system inset and 6dp, so it sits just above the
        // bar at the right edge.
        Box(Modifier.padding(end = 8.dp, bottom = BAR_H + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 6.dp)) {
          MorePopover(
            bootstrap = boot,
            sections = overflow,
            selectedKey = currentKey,
            onSelect = onSelect,
            onHeaderClick = { moreOpen.value = false; nav.navigate("account") },
          )
        }
      }
    }
  }
}

/**
 * Blocker for a signed-in but suspended account, with a way into billing and a sign-out. AppRoot
 * shows it in place of the shell.
 */
@Composable
private fun SuspendedScreen(app: DralelioApp) {
    // rememberSaveable keeps the billing view open across rotation and process recreation.
    var showBilling by rememberSaveable { mutableStateOf(false) }
    if (showBilling) {
        // Назад — только к сообщению доступа.
        BackHandler { showBilling = false }
        BillingScreen(onBack = { showBilling = false })
        // The early return skips the blocker, so billing replaces it completely rather than
        // stacking over it.
        return
    }
    BlockerScreen(
        title = tr("Доступ приостановлен"),
        message = tr("Причина: неоплата. Оборудование продолжает опрашиваться, история не прервётся. " +
            "После оплаты доступ вернётся сам, в течение минуты."),
    ) {
        PanoButton(tr("Открыть биллинг"), onClick = { showBilling = true }, variant = BtnVariant.Primary)
        PanoButton(tr("Выйти"), onClick = { app.signOut() })
    }
}

/** Открывает таб указанного раздела с единой схемой навигации оболочки. */
fun NavController.openTab(key: String) {
    navigate(graphOf(key)) {
        // Pops back to the root graph's start destination and saves the popped entries. Because of
        // that, each tab keeps its own stack when the user leaves and comes back.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Prevents a second copy of the graph when the active tab is tapped again.
        launchSingleTop = true
        // Restores any state saved earlier under this graph route, so returning to a tab reopens
        // the screen it was left on.
        restoreState = true
    }
}

// A single tab of the navigation shell: icon, label, selected and emphasised
// colours, and an optional status badge.
@Composable
private fun TabItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    emphasized: Boolean,
    badge: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = Pano.colors
    // Emphasis takes priority over selection for the pill background and icon tint. A selected,
    // non-emphasised tab gets a solid accent pill with a white icon.
    val bg = when {
        emphasized -> colors.accentTint
        selected -> colors.accent
        else -> Color.Transparent
    }
    val iconTint = when {
        emphasized -> colors.accent
        selected -> Color.White
        else -> colors.muted
    }
    // The label turns accent in either case, so it alone cannot tell selected from emphasised.
    val labelColor = when {
        selected -> colors.accent
        emphasized -> colors.accent
        else -> colors.muted
    }
    Column(
        modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics {
                // The selected state and label are exposed to accessibility services, because the
                // icon's own description is null.
                this.selected = selected
                contentDescription = label
            }
            .padding(top = 6.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // The pill is at least 44dp wide and 28dp tall; wider icons grow it by the 10dp side
            // padding.
            Box(
                Modifier
                    .widthIn(min = 44.dp)
                    .height(28.dp)
                    .clip(CircleShape)
                    .background(bg)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = iconTint,
                )
            }
            // Status dot at the tile's top-right corner: red when suspended, amber during grace.
            if (badge == "suspended" || badge == "grace") {
                // The outer 14dp circle is filled with the surface colour. After 2dp of padding, a
                // 10dp coloured circle remains inside a ring, and the offset pushes it past the
                // pill's corner.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 4.dp, y = (-4).dp)
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(colors.surface)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(if (badge == "suspended") colors.red else colors.amber),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("!", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight(600))
                }
            }
        }
        Text(
            label,
            style = PanoType.tab.copy(
                fontWeight = if (selected || emphasized) FontWeight(600) else FontWeight(400),
            ),
            color = labelColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Карточка контекста — кликабельный заголовок + список разделов, в стиле шита. */
@Composable
private fun MorePopover(
    bootstrap: Bootstrap,
    sections: List<Section>,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    onHeaderClick: () -> Unit,
) {
    val c = Pano.colors
    val ctx = LocalContext.current
    // Throws ClassCastException unless the application class is DralelioApp; the app is needed
    // to open the web cabinet.
    val app = ctx.applicationContext as DralelioApp
    val mode by ThemeStore.mode.collectAsState()
    val me = bootstrap.me
    // Высота контекстной карточки = контент, но не больше доступной высоты экрана (минус
    // оверлей и нижняя панель).
    val availHeight = LocalConfiguration.current.screenHeightDp - 140
    val maxCardHeight = availHeight.coerceAtLeast(260).dp
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .width(268.dp)
            .heightIn(max = maxCardHeight)
            .shadow(
                if (c.isDark) 12.dp else 8.dp, shape, clip = false,
                ambientColor = c.shadowAmbient, spotColor = c.shadowSpot,
            )
            .clip(shape)
            // Поверхность sheet.
            .background(c.pop)
            .border(1.dp, c.glassEdge, shape),
    ) {
        // Заголовок — кликабельная карточка текущего пользователя и аккаунта.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onHeaderClick)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Аватар — первая буква имени пользователя.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(c.accentTint),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty username yields an empty string, so the avatar is blank
                // rather than failing.
                Text(me.username.take(1).uppercase(), color = c.accent,
                    style = PanoType.sheetTitle)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(me.username, color = c.text,
                    style = PanoType.rowTitle.copy(fontSize = 14.sp),
                    maxLines = 1)
                // Shows the account name if one is set; otherwise a superuser sees the
                // all-accounts text and anyone else sees the unassigned text. The role part is the
                // admin label for superusers and roleTitle for everyone else.
                Text(
                    "${me.accountName ?: if (me.isSuperuser) tr("все аккаунты") else tr("аккаунт не назначен")} · " +
                        if (me.isSuperuser) tr("администратор") else me.roleTitle,
                    color = c.muted,
                    style = PanoType.rowSub,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                PanoIcons.chev, null, Modifier.size(16.dp),
                tint = c.muted,
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        // Список разделов — скроллящийся блок: прокручивается, если пунктов больше, чем
        // помещается на экране.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 4.dp),
        ) {
            // The hint appears only when every section fit in the bar.
            if (sections.isEmpty()) {
                Text(tr("Все разделы в панели снизу."), modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = c.muted,
                    style = PanoType.small)
            }
            sections.forEach { sec ->
                val selected = sec.key == selectedKey
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (selected) c.accentTint else Color.Transparent)
                        .clickable { onSelect(sec.key) }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(c.card2),
                        contentAlignment = Alignment.Center,
                    ) { Icon(sec.icon(), null, Modifier.size(18.dp),
                        tint = if (selected) c.accent else c.muted) }
                    Spacer(Modifier.width(10.dp))
                    Text(sec.label, color = if (selected) c.accent else c.text,
                        style = PanoType.body.copy(fontSize = 14.sp), modifier = Modifier.weight(1f))
                    // Точка-индикатор проблемы с оплатой (красная = отключен, янтарная = грейс).
                    if (sec.key == "billing" && (bootstrap.billingStatus == "suspended" || bootstrap.billingStatus == "grace")) {
                        Box(Modifier.size(14.dp).clip(CircleShape)
                            .background(if (bootstrap.billingStatus == "suspended") c.red else c.amber),
                            contentAlignment = Alignment.Center) {
                            Text("!", color = Color.White, fontSize = 9.sp)
                        }
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        // Настройки: тема, язык и переход в веб-кабинет.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("ТЕМА"), color = c.muted, style = PanoType.label)
            // Each ThemeMode is paired with its title. A tap stores the choice through
            // ThemeStore.set with the context, and the mode flow collected above then updates the
            // selection.
            PanoSegmented(
                ThemeMode.entries.map { it to it.title },
                mode,
                { ThemeStore.set(ctx, it) },
            )
            Text(tr("ЯЗЫК"), color = c.muted, style = PanoType.label)
            LangPicker()
            PanoButton(
                tr("Открыть веб-кабинет"), { openObjectsPage(ctx, app) },
                variant = BtnVariant.Outline, icon = PanoIcons.ext, fullWidth = true,
            )
        }
    }
}

// Opens the server's objects page in the browser.
private fun openObjectsPage(context: Context, app: DralelioApp) {
    // Trailing slashes are trimmed first, so a server URL with or without one yields a single
    // slash before objects/.
    openUrl(context, app.store.serverUrl.trimEnd('/') + "/objects/")
}

/**
 * Draws the tab row and a trailing "more" tab. Every tab, including "more", gets equal weight, so
 * the split's tab count decides the tab width.
 */
@Composable
private fun BottomBar(
    tabs: List<Section>,
    overflow: List<Section>,
    selectedKey: String,
    disabled: Boolean,
    badge: String,
    onSelect: (String) -> Unit,
    onMore: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(Pano.colors.surface),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Pano.colors.border))
        // navigationBarsPadding puts the system inset below the 56dp row, which is why the other
        // offsets add that inset separately.
        Box(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // The "more" tab is highlighted when the current section lives in the overflow list,
            // unless the bar is disabled.
            val moreSelected = !disabled && (overflow.any { it.key == selectedKey })
            Row(
                Modifier.fillMaxWidth().height(BAR_H).padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                tabs.forEach { s ->
                    TabItem(
                        label = s.bar,
                        icon = s.icon(),
                        selected = !disabled && s.key == selectedKey,
                        emphasized = false,
                        badge = if (s.key == "billing") badge else "",
                        modifier = Modifier.weight(1f),
                        onClick = { onSelect(s.key) },
                    )
                }
                // "More" carries the billing badge only when billing itself was pushed into the
                // overflow. When the bar is disabled, it is the emphasised tab.
                TabItem(
                    label = tr("Ещё"),
                    icon = PanoIcons.more,
                    selected = moreSelected,
                    emphasized = disabled,
                    badge = if (overflow.any { it.key == "billing" }) badge else "",
                    modifier = Modifier.weight(1f),
                    onClick = onMore,
                )
            }
        }
    }
}
