/*
 * Renders the Telegram section of an alerts settings column: an on/off toggle, the linked chats,
 * the link code and its buttons, and, in edit mode, fields for a custom bot. Settings are read
 * through flagReader and valueReader by string key, and setting changes go back through vm.set
 * under the same key. The chat block draws from vm.tg and is skipped entirely while that is null.
 * When edit is false, the toggle is disabled and the remove, new-code and custom-bot controls are
 * not shown.
 */
package com.dralelio.smartvision.ui.alerts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.openUrl
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.components.ToggleRow
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * Holds no state of its own; each recomposition reads current values through the reader functions
 * and vm.
 */
class AlertsScreenColumnContent(
    private val flagReader: (String) -> Boolean,
    private val vm: AlertsViewModel,
    private val edit: Boolean,
    private val colors: PanoColors,
    private val valueReader: (String) -> String,
    private val ctx: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        // The checked state comes from flagReader, so the toggle reflects a change only after
        // vm.set updates what that reader returns.
        ToggleRow(
            title = tr("Отправлять в Telegram"),
            checked = flagReader("telegram_enabled"),
            onChange = { vm.set("telegram_enabled", it) },
            enabled = edit,
        )

        // Подключение чата: ссылка и код подключения.
        val tg = vm.tg
        if (tg != null) {
            // With no linked chats, a hint explains that opening the link lets the bot offer to
            // connect this chat or group.
            if (tg.chats.isEmpty()) {
                Note(
                    tr(
                        "Чаты не подключены. Откройте ссылку: бот предложит " +
                            "подключить этот чат или группу.",
                    ),
                )
            }
            tg.chats.forEach { chat ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all leftover width, so long titles are cut with
                    // an ellipsis while the badge and trash icon keep their place at the end.
                    Text(
                        text = chat.title,
                        color = colors.text,
                        style = PanoType.rowTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    PanoBadge(
                        text = if (chat.isGroup) tr("группа") else tr("личный"),
                        tone = Tone.Muted,
                    )
                    // Removing a chat passes only its id to vm.dropChat.
                    if (edit) {
                        PanoIconButton(
                            icon = PanoIcons.trash,
                            contentDescription =
                                tr("Отключить чат {title}", "title" to chat.title),
                            onClick = { vm.dropChat(chat.id) },
                        )
                    }
                }
            }
            // A blank code hides the line, so no empty label is shown.
            if (tg.code.isNotBlank()) {
                Text(
                    text = tr("Код подключения: {code}", "code" to tg.code),
                    color = colors.muted,
                    style = PanoType.mono12,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The connect button does not depend on edit, so read-only users can still open
                // the link.
                if (tg.link.isNotBlank()) {
                    PanoButton(
                        tr("Подключить чат"),
                        onClick = { openUrl(ctx, tg.link) },
                        variant = BtnVariant.Tinted,
                        enabled = true,
                        icon = PanoIcons.ext,
                    )
                }
                // Requests a new connection code through vm.rotate.
                if (edit) {
                    PanoButton(
                        tr("Новый код"),
                        onClick = { vm.rotate() },
                        enabled = true,
                    )
                }
            }
            if (tg.ownBot) {
                Note(
                    tr(
                        "Оповещения уходят через свой бот аккаунта, а не " +
                            "через бота Dralelio.",
                    ),
                )
            }
        }

        if (edit) {
            // Свой бот: ручной режим — токен и ID чатов.
            FormLabel(tr("Свой бот (необязательно)"))
            PanoTextField(
                value = valueReader("telegram_bot_token"),
                onValueChange = { vm.set("telegram_bot_token", it) },
                placeholder = if (vm.hasBotToken) {
                    tr("Токен задан")
                } else tr("Токен бота"),
            )
            FormLabel(tr("ID чатов через запятую"))
            // Chat IDs are kept as one raw comma-separated string and are not split or validated
            // here.
            PanoTextField(
                value = valueReader("telegram_chat_ids"),
                onValueChange = { vm.set("telegram_chat_ids", it) },
            )
            // Sends a test through vm.test with the "telegram" channel key.
            PanoButton(
                tr("Проверить Telegram"),
                onClick = { vm.test("telegram") },
                enabled = true,
            )
        }
    }
}
