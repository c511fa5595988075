package com.dralelio.smartvision.ui.gate

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.GateRow
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.ConfirmDialog
import com.dralelio.smartvision.ui.components.InfoRow
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import kotlinx.coroutines.launch

// Card with the post's account and a button that deletes the post after confirmation.
@Composable
private fun DeletePost(model: GateCardViewModel, r: GateRow) {
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    // Kept with remember, so it survives recomposition but resets when this card leaves the
    // composition.
    var deleted by remember { mutableStateOf(false) }

    PanoCard(title = tr("Удаление")) {
        // A blank account shows a placeholder instead of an empty value.
        InfoRow(tr("Аккаунт"), r.account.ifBlank { tr("не назначен") }, mono = false)
        PanoButton(
            text = tr("Удалить пост"),
            onClick = { confirmDelete = true },
            variant = BtnVariant.Danger,
            enabled = !deleted,
            fullWidth = true
        )
    }

    if (confirmDelete) {
        ConfirmDialog(
            title = tr("Удалить пост"),
            body = tr("Удалить «{name}» вместе с журналом проездов и кадрами? Камеры останутся в системе.", "name" to r.name),
            confirmText = tr("Удалить"),
            destructive = true,
            onConfirm = {
                scope.launch {
                    // Runs in the composable's scope, so it is cancelled if the card leaves the
                    // composition.
                    model.deletePost(r, deleted)
                    // Set only after deletePost returns; if it throws, the button stays enabled
                    // for another try.
                    deleted = true
                }
            },
            onDismiss = { confirmDelete = false }
        )
    }
}

private fun copy(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the current clipboard content; "webhook" is only the clip label.
    cm.setPrimaryClip(ClipData.newPlainText("webhook", text))
}
