/*
 * Shows the account's objects as a searchable list that refreshes itself by polling
 * ObjectsViewModel while the screen is visible. Rows, load state, errors, the expanded set and the
 * sheet flags all live in the model, while the search query and the pending delete stay local to
 * the composable. Row actions either call back into the model (toggle, edit, pull) or leave
 * through onOpen with an optional follow target such as "cam:<id>" or "ch:<n>". Deletion only
 * reaches the model after the confirmation dialog is accepted.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.data.api.ObjRow
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ObjectsScreen(
        onOpen: (id: Long, follow: String?) -> Unit,
        model: ObjectsViewModel = viewModel()
) {
    val c = Pano.colors
    val listState = rememberLazyListState()
    // rememberSaveable keeps the typed query across configuration changes, but confirmDelete uses
    // plain remember, so a pending delete dialog is dropped on recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf<ObjRow?>(null) }

    val boot = model.boot
    val me = model.me

    // Опрос раз в 2 секунды, пока экран не ниже STARTED: при остановке блок
    // отменяется и запускается заново при возврате на экран.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Polling once before the loop means a return to the screen refreshes at once instead of after
    // two seconds. The effect is keyed by the owner, so a new owner restarts it.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            model.poll()
            while (true) {
                delay(2_000)
                model.poll()
            }
        }
    }

    // Повторный тап по иконке активной вкладки — наверх.
    LaunchedEffect(Unit) {
        // Only the "objects" key scrolls this list; reselects of other tabs are ignored. Keyed by
        // Unit, the collector lives as long as the screen is in composition.
        TabEvents.reselect.collect { if (it == "objects") listState.animateScrollToItem(0) }
    }

    // Recomputed only when the rows list or the query changes. The query is trimmed and
    // lowercased, so "  Cam " becomes "cam" and matches a name "Camera 3" or a code "CAM-1". A
    // blank or whitespace-only query shows every row.
    val visible = remember(model.rows, query) {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) model.rows else
            model.rows.filter {
                it.name.lowercase().contains(needle) ||
                        it.code.lowercase().contains(needle) ||
                        it.subtitle.lowercase().contains(needle)
            }
    }

    // Counted over all rows, not the filtered ones, so the subtitle totals do not change while
    // searching.
    val onlineCount = model.rows.count { it.online }

    // The 4 px slack keeps the bar flat on tiny offsets. At index 0, offset 3 stays flat and
    // offset 5 elevates, and any later first item always elevates.
    val scrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 4

    Column(Modifier.fillMaxSize()) {
        PanoTopBar(
                title = tr("Объекты"),
                subtitle = if (model.loaded) tr("{online} на связи · {n} всего", "online" to onlineCount, "n" to model.rows.size) else null,
                elevated = scrolled,
                large = true
        ) {
            if (me.canEdit) {
                PanoButton(
                        text = tr("Объект"),
                        onClick = { model.creating = true },
                        variant = BtnVariant.Tinted,
                        small = true,
                        icon = PanoIcons.plus,
                )
            }
        }

        LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The opaque background lets rows scroll under the pinned search field without showing
            // through it.
            stickyHeader(key = "search") {
                Box(Modifier
                        .fillMaxWidth()
                        .background(c.bg)
                        .padding(top = 4.dp, bottom = 8.dp)
                ) {
                    PanoTextField(
                            value = query,
                            onValueChange = { query = it },
                            placeholder = tr("Поиск по имени и коду"),
                            trailing = {
                                Icon(
                                        PanoIcons.search,
                                        null,
                                        modifier = Modifier.padding(10.dp).size(18.dp),
                                        tint = c.muted
                                )
                            },
                    )
                }
            }

            // The warning is added alongside the other items, so rows already loaded stay listed
            // under it.
            model.loadError?.let { e ->
                item(key = "err") { Note(e, NoteKind.Warn) }
            }

            // Loading is checked before emptiness, so the spinner shows instead of an empty state
            // while visible is still empty.
            if (!model.loaded) {
                item(key = "load") { loadingContent() }
            } else if (visible.isEmpty()) {
                item(key = "empty") {
                    // An empty model means there are no objects at all. Otherwise the search
                    // removed every row and only the query needs changing.
                    if (model.rows.isEmpty())
                        EmptyState(
                                tr("Объектов пока нет"),
                                tr("Объект собирает машину или площадку целиком: прибор, транк и камеры. ") +
                                        if (me.canEdit) tr("Нажмите «Объект», чтобы завести первый.")
                                        else tr("Их заводит владелец аккаунта."),
                                PanoIcons.list,
                        )
                    else
                        EmptyState(
                                tr("Ничего не найдено"),
                                tr("Измените строку поиска."),
                                PanoIcons.search
                        )
                }
            }

            // Keying by id keeps each card's position and expansion tied to its object as polls
            // replace the list.
            items(visible, key = { it.id }) { row ->
                ObjectRowCard(
                        row = row,
                        kindTitle = boot?.kindTitles?.get(row.kind) ?: row.kind,
                        expanded = row.id in model.open,
                        canEdit = me.canEdit,
                        onToggle = { model.toggle(row.id) },
                        onOpen = { onOpen(row.id, null) },
                        onEdit = { model.edit(row.id) },
                        onDelete = { confirmDelete = row },
                        onCamera = { camId -> onOpen(row.id, "cam:$camId") },
                        onChannel = { ch -> onOpen(row.id, "ch:$ch") },
                        onPull = { model.pull(row.id) },
                )
            }
        }
    }

    // Подтверждение удаления объекта.
    confirmDelete?.let { row ->
        ConfirmDialog(
                title = tr("Удалить объект"),
                body = tr("Удалить «{name}»? Оборудование останется на месте и продолжит работать.", "name" to row.name),
                confirmLabel = tr("Удалить"),
                destructive = true,
                onConfirm = { model.delete(row.id) },
                onDismiss = { confirmDelete = null }
        )
    }

    // Both callbacks clear the flag, so the sheet closes whichever way it ends.
    if (model.creating) ObjectEditSheet(null, { model.creating = false }, { model.creating = false })
    // The sheet stays shown as long as editing holds a value, and clearing it closes the sheet.
    model.editing?.let { ObjectEditSheet(it, { model.editing = null }, { model.editing = null }) }
}

/** The list's placeholder until the first poll answers. */
@Composable
private fun loadingContent() = PanoSpinner()
