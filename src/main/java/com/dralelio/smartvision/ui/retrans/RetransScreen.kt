/*
 * Shows the list of retranslator channels with filter chips and keeps it fresh by polling
 * RetransViewModel while the screen is at least STARTED. The screen reads rows, filter, loadError
 * and me from the view model. Chip taps write vm.filter, which restarts polling; row switches go
 * to vm.toggle, and row taps go to onOpen. Reselecting the "retrans" tab scrolls the list back to
 * the top. stateTone maps a channel's state string to a badge colour.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.data.api.Retranslator
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trn
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ChipRow
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoChip
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoSwitch
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.delay

// Экран «Ретрансляторы»: пока экран виден, список перечитывается раз в 10 с.
const val RETRANS_POLL_MS = 10_000L

/**
 * Each pair holds the key stored in vm.filter and the chip label. The "all" key also decides the
 * empty-state wording. Labels are passed through tr once, when this top-level list is first
 * initialized.
 */
private val FILTERS = listOf(
    "all" to tr("Все"),
    "on" to tr("Включённые"),
    "off" to tr("Выключенные"),
    "problem" to tr("С ошибками"),
)

// Тон бейджа по `state` ретранслятора.
fun stateTone(state: String): Tone = when (state) {
    "online" -> Tone.Green
    "connecting" -> Tone.Accent
    "error" -> Tone.Red
    "paused" -> Tone.Amber
    else -> Tone.Muted
}

/**
 * Lays out the top bar, then in one lazy list: the filter chips, an optional error note, and then
 * a spinner, an empty state or the rows. onOpen receives the id of the tapped row.
 */
@Composable
fun RetransScreen(
    onOpen: (retransId: Long) -> Unit,
    onCreate: () -> Unit,
    vm: RetransViewModel = viewModel(),
) {
    val listState = rememberLazyListState()
    val lifecycle = LocalLifecycleOwner.current
    val me = vm.me
    // Keyed on vm.filter, so picking another chip cancels the running loop and starts a new one
    // that polls at once instead of waiting up to 10 s. repeatOnLifecycle stops the loop below
    // STARTED and restarts it, with an immediate poll, when the screen returns.
    LaunchedEffect(lifecycle, vm.filter) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.poll()
            // After the first poll, polls again every RETRANS_POLL_MS (10,000 ms); the loop ends
            // only when the coroutine is cancelled.
            while (true) { delay(RETRANS_POLL_MS); vm.poll() }
        }
    }
    LaunchedEffect(Unit) {
        // Other tabs' reselect events are ignored; index 0 is the filter-chip item, so this
        // scrolls fully to the top.
        TabEvents.reselect.collect { if (it == "retrans") listState.animateScrollToItem(0) }
    }
    // A null value means nothing has loaded yet; an empty list means a load finished with no
    // matching channels.
    val rows = vm.rows

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The bar becomes elevated once the list is scrolled past its first item or more than 4 px
        // into it.
        PanoTopBar(
            title = tr("Ретрансляторы"),
            subtitle = rows?.let {
                // trn picks a plural form from the row count. For example, 5 rows with 2 active
                // gives "5 каналов · включено 2". There is no subtitle while rows is null.
                trn(
                    it.size,
                    "{n} канал · включено {on}",
                    "{n} канала · включено {on}",
                    "{n} каналов · включено {on}",
                    "on" to it.count { r -> r.isActive },
                )
            },
            elevated = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 4,
        ) {
            // The create button is shown only to users allowed to edit.
            if (me.canEdit) {
                PanoButton(tr("Канал"), onCreate, variant = BtnVariant.Tinted, small = true, icon = PanoIcons.plus)
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chips sit inside the list, so they scroll away together with the rows.
            item(key = "filters") {
                ChipRow {
                    FILTERS.forEach { (value, label) ->
                        PanoChip(label = label, selected = vm.filter == value, onClick = { vm.filter = value })
                    }
                }
            }

            // The error note does not depend on rows, so it can appear above the spinner, the
            // empty state or an already loaded list.
            vm.loadError?.let { err -> item(key = "err") { Note(err, kind = NoteKind.Warn) } }

            if (rows == null) {
                item(key = "spin") {
                    PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0435\u0442\u0440\u0430\u043d\u0441\u043b\u044f\u0442\u043e\u0440\u043e\u0432"))
                }
            } else if (rows.isEmpty()) {
                // Under "all", an empty list means no channels exist at all, so the message
                // explains what a channel does. Other filters only say that nothing matched.
                item(key = "empty") {
                    EmptyState(
                        title = if (vm.filter == "all") tr("Ретрансляторов пока нет") else tr("Под фильтр ничего не попало"),
                        message = if (vm.filter == "all")
                            tr("Канал отдаёт телеметрию ваших приборов во вторую систему: Ространснадзор, региональную НИС, систему заказчика перевозки.")
                        else null,
                        icon = PanoIcons.relay,
                    )
                }
            } else {
                // Keying by id keeps each row's identity across polls. The switch's new value is
                // passed to vm.toggle together with the row.
                items(rows, key = { it.id }) { r ->
                    RetransRow(
                        r = r,
                        canEdit = me.canEdit,
                        onClick = { onOpen(r.id) },
                        onToggle = { vm.toggle(r, it) },
                    )
                }
            }
        }
    }
}

/**
 * One channel card: name and state badge, protocol and target, a counters line, the last error
 * when the state is "error", and an on/off switch for editors.
 */
@Composable
private fun RetransRow(
    r: Retranslator,
    canEdit: Boolean,
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    val c = Pano.colors
    // Clipping before clickable keeps the press ripple inside the rounded corners.
    PanoCard(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        padded = true,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // имя + бейдж состояния
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(r.name, style = PanoType.objName, color = c.text, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // When stateTitle is blank, the badge shows the raw state instead; the colour
                    // always comes from the raw state.
                    PanoBadge(text = r.stateTitle.ifBlank { r.state }, tone = stateTone(r.state))
                }
                Text("${r.protocolTitle} · ${r.target}", style = PanoType.mono11, color = c.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // listOfNotNull drops the success part when lastOkAt is blank. For example,
                // objects=3, sentTotal=120 and no lastOkAt gives "3 объекта · отправлено 120".
                Text(
                    listOfNotNull(
                        trn(r.objects, "{n} объект", "{n} объекта", "{n} объектов"),
                        tr("отправлено {sentTotal}", "sentTotal" to r.sentTotal),
                        r.lastOkAt.takeIf { it.isNotBlank() }?.let { tr("успех {v}", "v" to isoLocal(it)) },
                    ).joinToString(" · "),
                    style = PanoType.rowSub, color = c.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The error text is shown in red on at most two lines, and only when the state is
                // "error" and a message exists.
                if (r.state == "error" && r.lastError.isNotBlank()) {
                    Text(r.lastError, style = PanoType.rowSub, color = c.red,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // Without edit rights there is no switch, and the card can only be opened.
            if (canEdit) {
                Spacer(Modifier.width(12.dp))
                PanoSwitch(checked = r.isActive, onCheckedChange = onToggle)
            }
        }
    }
}
