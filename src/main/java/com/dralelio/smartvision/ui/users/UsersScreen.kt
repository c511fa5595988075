/*
 * Shows the members list held by UsersViewModel and opens sheets for adding or editing a member.
 * The view model is the shared state: the screen reads its data and loadError, and its creating
 * and editing fields decide which sheet is shown. A row tap sets editing, the top-bar button sets
 * creating, and each sheet clears its own field when it closes. The list reloads every time the
 * screen reaches STARTED. Adding goes through model.create inside a coroutine. Errors from that
 * call stay inside the open sheet.
 */
package com.dralelio.smartvision.ui.users

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.Member
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trn
import com.dralelio.smartvision.ui.TabEvents
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSheet
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.PanoTopBar
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.launch

@Composable
fun UsersScreen(model: UsersViewModel = viewModel()) {
    // One list state feeds both the top-bar elevation check and the scroll-to-top on tab reselect.
    val list = rememberLazyListState()
    val owner = LocalLifecycleOwner.current
    // Список перечитывается каждый раз, когда экран снова становится видимым.
    LaunchedEffect(owner) { owner.repeatOnLifecycle(Lifecycle.State.STARTED) { model.reload() } }
    // The Unit key starts this collector once for the screen's lifetime. Only reselecting the
    // "users" tab jumps the list back to the top; other tabs' keys are ignored.
    LaunchedEffect(Unit) {
        TabEvents.reselect.collect {
            if (it == "users") list.animateScrollToItem(0)
        }
    }
    // A null data means the first load has not finished, so the list shows a spinner instead of
    // rows.
    val data = model.data

    Column(Modifier.fillMaxSize()) {
        // The member count picks one of three plural forms and {on} gets the number of active
        // members; with 5 members of whom 3 are active, n is 5 and on is 3.
        val subtitle = data?.let { d ->
            trn(d.members.size,
                "{n} пользователь · входят {on}",
                "{n} пользователя · входят {on}",
                "{n} пользователей · входят {on}",
                "on" to d.members.count { it.isActive },
            )
        }
        // The bar is elevated once the list has scrolled past its first item, or more than 4 px
        // into it. The add button appears only when data is loaded and canManage is true.
        PanoTopBar(tr("Пользователи"), subtitle,
            elevated = list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 4,
            large = true, actions = {
            if (data?.canManage == true)
                PanoButton(tr("Пользователь"), { model.creating = true }, variant = BtnVariant.Tinted,
                    small = true, icon = PanoIcons.plus)
        })

        LazyColumn(Modifier.fillMaxSize(), list,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A load error is shown above everything else, so an older list or the spinner can
            // still appear below the warning.
            model.loadError?.let { item { Note(it, NoteKind.Warn) } }
            if (data == null) {
                item { PanoSpinner(tr("Загрузка пользователей")) }
            } else if (data.members.isEmpty()) {
                item {
                    EmptyState(tr("Пользователей нет"),
                        tr("Нажмите «Пользователь», чтобы дать доступ сотруднику."), PanoIcons.users)
                }
            } else {
                // Rows are keyed by member id so Compose keeps each row's identity when a reload
                // reorders or replaces the list. model.editable decides per member whether the row
                // can be tapped.
                items(data.members, key = { it.id }) { m ->
                    MemberRow(m, model.editable(m)) { model.editing = m }
                }
            }
            // The role explanation and a 60 dp bottom spacer are added only for managers.
            if (data?.canManage == true) {
                item {
                    Note(tr("Оператор управляет оборудованием и открывает ворота, наблюдатель только смотрит. Владельца назначает администратор."))
                }
                item { Spacer(Modifier.height(60.dp)) }
            }
        }
    }

    // Both sheets sit outside the Column and draw over the list. They are gated separately, so
    // setting both flags shows both.
    if (model.creating) CreateMemberSheet(model) { model.creating = false }
    model.editing?.let { MemberSheet(model, it) { model.editing = null } }
}

/**
 * Rows that are not editable ignore taps and show no chevron. Inactive members are drawn in muted
 * colours throughout the row.
 */
@Composable
private fun MemberRow(m: Member, editable: Boolean, onClick: () -> Unit) {
    val c = Pano.colors
    PanoCard(Modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = editable, onClick = onClick),
        compact = true) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.size(40.dp).clip(CircleShape)
                .background(if (m.isActive) c.accentTint else c.bg2),
                contentAlignment = Alignment.Center) {
                // The avatar letter is the first character of the username, uppercased; an empty
                // username gives an empty circle.
                Text(m.username.take(1).uppercase(),
                    color = if (m.isActive) c.accent else c.muted,
                    style = PanoType.rowTitle.copy(fontSize = 16.sp))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(m.username, Modifier.weight(1f, fill = false), color = if (m.isActive) c.text else c.muted,
                        style = PanoType.objName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (m.isMe) PanoBadge(tr("вы"), Tone.Accent, )
                    if (!m.isActive) PanoBadge(tr("отключён"), Tone.Muted)
                }
                // Blank parts are filtered before joining with " · ". The login part is never
                // empty because it falls back to the "not logged in yet" text, so only a blank
                // roleTitle is dropped. With a blank role and no login, the line reads just that
                // fallback.
                Text(
                    listOf(m.roleTitle,
                        if (m.lastLogin.isNotBlank()) tr("вход {v}", "v" to isoLocal(m.lastLogin))
                        else tr("ещё не входил")).filter { it.isNotBlank() }.joinToString(" · "),
                    color = c.muted, style = PanoType.rowSub, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (editable) Icon(PanoIcons.chev, null, Modifier.size(18.dp), c.muted)
        }
    }
}

/**
 * Wraps the edit form in a sheet titled with the username and owns the confirmation dialog for
 * disabling the member.
 */
@Composable
private fun MemberSheet(model: UsersViewModel, m: Member, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Roles come from the loaded data; if data is null the form gets an empty list.
    val roles = model.data?.roles.orEmpty()

    // Password and error are keyed on m.id, so opening a different member resets them. busy and
    // confirm have no key and carry over while the sheet stays composed.
    val password = remember(m.id) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember(m.id) { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf(false) }

    PanoSheet(m.username, onClose) {
        // MemberSheetContent returns something that is invoked with the sheet's receiver scope,
        // and the shared state holders are passed in so it can change them.
        MemberSheetContent(roles, m, model, password, error, scope, confirm, busy)(this)
    }

    // The dialog is only shown after confirm.value is set to true. Confirming calls
    // model.setActive(m, false), and dismissing resets confirm.
    if (confirm.value) ConfirmDialog(
        tr("Отключить {username}?", "username" to m.username),
        tr("Вход в кабинет и в приложения для этой учётной записи закроется. Включить обратно можно здесь же."),
        tr("Отключить"),
        { model.setActive(m, false) },
        { confirm.value = false },
        true,
    )
}

// ── Добавление сотрудника ────────────────────────────────────────────────────

@Composable
private fun CreateMemberSheet(model: UsersViewModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val roles = model.data?.roles.orEmpty()

    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // По умолчанию наблюдатель, если такой роли нет — первая из списка.
    var role by remember { mutableStateOf(roles.find { it.first == "viewer" }?.first ?: roles.firstOrNull()?.first ?: "viewer") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    PanoSheet(tr("Новый пользователь"), onClose,
        footer = {
            PanoButton(tr("Добавить"), variant = BtnVariant.Primary, small = true, loading = busy, onClick = {
                if (username.isBlank()) { error = tr("Укажите логин"); return@PanoButton }
                if (password.isBlank()) { error = tr("Задайте пароль"); return@PanoButton }
                busy = true; error = null
                scope.launch {
                    try {
                        // The username is trimmed but the password is sent as typed.
                        model.create(username.trim(), password, role)
                        Toasts.ok(tr("Пользователь добавлен"))
                        onClose()
                    } catch (e: ApiError) { error = e.message } finally { busy = false }
                }
            })
        },
    ) {
        // Every edit clears the current error, so a validation message disappears as soon as the
        // user types.
        FormLabel(tr("Логин")); PanoTextField(username, { username = it; error = null },
            placeholder = tr("например, ivanov"), keyboardType = KeyboardType.Ascii)
        FormLabel(tr("Пароль"))
        PanoTextField(password, { password = it; error = null },
            placeholder = tr("не короче 8 знаков"), password = true)
        FormLabel(tr("Роль"))
        // The selected value is the role key held in role; onSelect replaces it.
        PanoSegmented(roles, selected = role, onSelect = { role = it })
        error?.let { Note(it, NoteKind.Err) }
        Note(tr("Логин и пароль передайте человеку сами: с ними открывается вход в кабинет и в приложения."),
            NoteKind.Plain)
    }
}
