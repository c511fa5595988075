/*
 * Renders the relays card body inside the caller's Column. It shows a warning note when the card
 * has no relays, otherwise one block per relay with a title row, at most one status note and an
 * action row. The composable performs no action itself. Every button only writes the tapped relay
 * into one of the three MutableState holders the caller passes in (editing, testing, deleting),
 * and the caller reacts to whichever state changed.
 */
package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.data.api.GateRelay
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.isoLocal
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

/** Body of the relays card: one block per relay with its status note and actions. */
@Composable
internal fun ColumnScope.RelaysCardContent(
    card: GateCard,
    c: PanoColors,
    editing: MutableState<GateRelay?>,
    testing: MutableState<GateRelay?>,
    deleting: MutableState<GateRelay?>,
) {
                            val relays = card.relays
                            // An empty list shows only this note. The loop below then emits
                            // nothing, so no edit, test or delete controls appear.
                            if (relays.isEmpty()) {
                                Note(
                                    text = tr("Реле нет: открыть ворота нечем. «Сухой прогон» только пишет журнал, ворота не трогает."),
                                )
                            }
                            // Relays are laid out in the order card.relays gives them, each in its
                            // own column with 4 dp between its rows.
                            for (r in relays) {
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // weight(1f) gives the text column all the width left
                                        // after the edit icon, so a long name or subtitle cannot
                                        // push the icon off the row.
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(
                                                text = r.name,
                                                style = PanoType.rowTitle,
                                                color = c.text,
                                                maxLines = 1,
                                            )
                                            // Blank parts are dropped before joining, so no
                                            // separator dangles. A kindTitle "Pulse" with a blank
                                            // target gives "Pulse", and both set gives "Pulse ·
                                            // target".
                                            val sub = listOf(r.kindTitle, r.target).filter { it.isNotBlank() }.joinToString(" · ")
                                            Text(
                                                text = sub,
                                                style = PanoType.rowSub,
                                                color = c.muted,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 2,
                                            )
                                        }
                                        // Only stores the tapped relay in editing; opening an
                                        // editor is up to whoever reads that state.
                                        PanoIconButton(
                                            icon = PanoIcons.edit,
                                            contentDescription = tr("Изменить реле"),
                                            onClick = { editing.value = r },
                                        )
                                    }
                                    // Only the most relevant status is shown: error, then disabled, then last success.
                                    when {
                                        // An error outranks the inactive flag, so a disabled relay
                                        // that last failed still shows the error. The message
                                        // fills the named lastError placeholder.
                                        r.lastError.isNotBlank() -> Note(tr("Последняя ошибка: {lastError}", "lastError" to r.lastError), kind = NoteKind.Err)
                                        !r.isActive -> Note(tr("Реле выключено"), kind = NoteKind.Plain)
                                        // The stored lastOkAt string goes through isoLocal before
                                        // display. If none of the three conditions hold, no status
                                        // note is rendered at all.
                                        r.lastOkAt.isNotBlank() -> Note(tr("Последний раз сработало {v}", "v" to isoLocal(r.lastOkAt)), kind = NoteKind.Ok)
                                    }
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        // Both actions stay enabled whatever the relay's status,
                                        // so an inactive or failing relay can still be tested or
                                        // deleted from here.
                                        PanoButton(
                                            text = tr("Проверить"),
                                            onClick = { testing.value = r },
                                            enabled = true,
                                        )
                                        // The Ghost variant styles the button differently from the
                                        // test button. A tap only records the relay in deleting,
                                        // and any confirmation is left to that state's reader.
                                        PanoButton(
                                            text = tr("Удалить"),
                                            variant = BtnVariant.Ghost,
                                            onClick = { deleting.value = r },
                                            enabled = true,
                                        )
                                    }
                                }
                            }
}
