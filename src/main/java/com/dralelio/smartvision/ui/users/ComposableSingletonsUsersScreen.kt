package com.dralelio.smartvision.ui.users

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.icons.PanoIcons

/**
 * Each lambda is one shared top-level instance with a LazyItemScope receiver, so it can be passed
 * directly as a lazy list item.
 */
internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
    PanoSpinner(
        label = tr("Загрузка пользователей"),
    )
}

/**
 * Every label here is passed through tr before display.
 */
internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = tr("Пользователей нет"),
        message = tr("Нажмите «Пользователь», чтобы дать доступ сотруднику."),
        icon = PanoIcons.Users,
    )
}

internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
    Note(
        text = tr("Оператор управляет оборудованием и открывает ворота, наблюдатель только смотрит. Владельца назначает администратор."),
        kind = NoteKind.Plain,
    )
}
