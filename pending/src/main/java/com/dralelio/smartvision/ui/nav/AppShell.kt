package com.dralelio.smartvision.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.Auth
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BlockerScreen
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.ToastHost
import com.dralelio.smartvision.ui.login.LoginScreen
import com.dralelio.smartvision.ui.theme.Pano

private val BAR_H: Dp = 56.dp

// Root composable: picks the screen for the current auth state and adds the toast and update hosts.
@Composable
fun AppRoot() {
  // The application object must be a DralelioApp, or this cast throws ClassCastException.
  val app = LocalContext.current.applicationContext as DralelioApp
  val c = Pano.colors
  val currentAuth by app.auth.collectAsState()
  val isSuspended by app.suspended.collectAsState()
  val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

  Box(Modifier.fillMaxSize().background(c.bg), contentAlignment = Alignment.TopStart) {
    when (val auth = currentAuth) {
      // This branch leaves BarState.visible untouched, so the toast clearance keeps whatever the
      // previous state set.
      Auth.Checking -> {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { PanoSpinner() }
      }
      is Auth.SignedOut -> {
        BarState.visible = false
        LoginScreen(auth.username, auth.message)
      }
      is Auth.Offline -> {
        BarState.visible = false
        BlockerScreen(tr("Нет связи с сервером"), auth.message) {
          // remember(app) keeps the same click lambdas across recompositions for as long as app is
          // unchanged.
          PanoButton(tr("Повторить"), onClick = remember(app) { { app.start() } }, v = BtnVariant.Primary)
          PanoButton(tr("Выйти"), onClick = remember(app) { { app.signOut() } })
        }
      }
      is Auth.Ready -> {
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
    // With a 24dp navigation inset, toasts sit 92dp up (56 + 24 + 12) when the bar shows and 40dp
    // up (24 + 16) when it is hidden.
    ToastHost(toastClearance, Modifier.align(Alignment.BottomCenter))
    // Box draws later children on top, so the update host covers screens and toasts.
    com.dralelio.smartvision.update.UpdateHost()
  }
}
