package com.dralelio.smartvision.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.LangPicker
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import com.dralelio.smartvision.ui.theme.ThemeMode
import com.dralelio.smartvision.ui.theme.ThemeStore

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
    // Collected as state so the segmented control below follows ThemeStore changes while the card
    // is open.
    val mode by ThemeStore.mode.collectAsState()
    val me = bootstrap.me
    // Высота контекстной карточки = контент, но не больше доступной высоты экрана (минус
    // оверлей и нижняя панель).
    val availHeight = LocalConfiguration.current.screenHeightDp - 140
    // Caps the card at the screen height minus 140dp, but never below 260dp. On a 360dp-tall
    // screen 360 − 140 = 220, raised to 260; on an 800dp screen the cap is 660.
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
                // An empty username gives an empty string here, so the avatar circle stays blank
                // rather than failing.
                Text(me.username.take(1).uppercase(), color = c.accent,
                    style = PanoType.sheetTitle)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets long names and subtitles be cut inside the row while the chevron
            // keeps its 16dp.
            Column(Modifier.weight(1f)) {
                Text(me.username, color = c.text,
                    style = PanoType.rowTitle.copy(fontSize = 14.sp),
                    maxLines = 1)
                // The account part falls back by role when accountName is null; the role part
                // ignores roleTitle for superusers.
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
        // The section list below takes weight(1f), so inside the capped card it gets only the
        // height left after the header and settings. Those two blocks stay visible and only the
        // list scrolls.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        // Список разделов — скроллящийся блок: прокручивается, если пунктов больше, чем
        // помещается на экране.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 4.dp),
        ) {
            // With no sections, only this hint is shown, because the loop below draws no rows.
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
            // Every ThemeMode value becomes a segment, in declaration order.
            PanoSegmented(
                ThemeMode.entries.map { it to it.title },
                mode,
                { ThemeStore.set(ctx, it) },
            )
            Text(tr("ЯЗЫК"), color = c.muted, style = PanoType.label)
            LangPicker()
            PanoButton(
                tr("Открыть веб-кабинет"), { openWebCabinet(ctx, app) },
                secondary = true, icon = PanoIcons.ext, fullWidth = true,
            )
        }
    }
}
