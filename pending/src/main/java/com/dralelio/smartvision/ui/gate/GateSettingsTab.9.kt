package com.dralelio.smartvision.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.data.api.GateCard
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.MonoText
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.theme.Pano
import kotlinx.coroutines.launch

/** Карточка вебхука внешней камеры: адрес, копирование и смена секрета с подтверждением. */
@Composable
private fun HookCard(model: GateCardViewModel, card: GateCard) {
    val ctx = LocalContext.current
    // This scope is tied to the composition, so a regeneration still in flight is cancelled if the
    // card leaves the screen.
    val scope = rememberCoroutineScope()
    // Адрес пересоздаётся, когда карточка приносит новый hookUrl.
    val hook = remember(card.hookUrl) { mutableStateOf(card.hookUrl) }
    // Not keyed on the card, so an open confirmation survives a card refresh.
    val confirm = remember { mutableStateOf(false) }

    PanoCard(
        title = tr("Вебхук внешней камеры"),
    ) {
        Note(tr("Для ANPR-камеры Hikvision или Dahua, что уже висит на воротах: она сама присылает номер POST-запросом (поле plate, направление direction, уверенность confidence), и пост работает без единого кадра по сети."))
        MonoText(hook.value, Pano.colors.text, 11)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Copies hook.value rather than card.hookUrl, so a freshly regenerated address is what
            // gets copied.
            PanoButton(
                label = tr("Скопировать"),
                onClick = { copy(ctx, hook.value); Toasts.ok(tr("Адрес скопирован")) },
                compact = true,
            )
            PanoButton(
                label = tr("Новый секрет"),
                onClick = { confirm.value = true },
                variant = BtnVariant.Ghost,
                compact = true,
            )
        }
    }

    // The dialog stays up while the flag is true; only onDismiss clears it here.
    if (confirm.value) {
        ConfirmDialog(
            title = tr("Новый секрет вебхука"),
            message = tr("Прежний адрес перестанет работать сразу: камеру на воротах придётся перенастроить."),
            confirmLabel = tr("Сменить"),
            onConfirm = {
                scope.launch {
                    // A null anywhere in the reply leaves the shown address unchanged, so a failed
                    // regeneration keeps displaying the previous URL.
                    graphql.cardWebhookRegenerate(card.id)?.data?.card?.hookUrl?.let { url ->
                        hook.value = url
                    }
                }
            },
            onDismiss = { confirm.value = false },
            destructive = true,
        )
    }
}
