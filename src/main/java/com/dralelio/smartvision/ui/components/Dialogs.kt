/*
 * Wraps Material's AlertDialog and ModalBottomSheet, and adds a spinner and a full-screen blocker,
 * all coloured from Pano.colors. None of these composables stores whether it is shown. The caller
 * composes a dialog or sheet while its own flag is set and clears that flag in onDismiss.
 * ConfirmDialog calls onDismiss after onConfirm as well, so one callback closes the dialog on
 * every path.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/** A yes/no question before an action; [destructive] paints the confirm button red. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
) {
    val c = Pano.colors
    // Back or a tap outside calls only onDismiss. The confirm button runs onConfirm first and then
    // onDismiss. In the cameras list, for example, that deletes the camera and then clears the
    // pending one.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.pop,
        title = { Text(title, color = c.text, style = PanoType.sheetTitle) },
        text = { Text(body, color = c.muted, style = PanoType.note) },
        confirmButton = {
            PanoButton(
                confirmLabel, onClick = { onConfirm(); onDismiss() },
                variant = if (destructive) BtnVariant.Danger else BtnVariant.Primary, small = true,
            )
        },
        dismissButton = { PanoButton(tr("Отмена"), onClick = onDismiss, variant = BtnVariant.Ghost, small = true) },
    )
}

/**
 * A bottom sheet with a title, its [content] (scrolling when [scrollable]) and an optional
 * [footer] for the sheet's buttons.
 */
@Composable
fun PanoSheet(
    title: String,
    onDismiss: () -> Unit,
    scrollable: Boolean = false,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Pano.colors
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.pop,
    ) {
        // navigationBarsPadding keeps the content and footer above the system navigation bar.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Text(title, color = c.text, style = PanoType.sheetTitle, modifier = Modifier.padding(bottom = 10.dp))
            Column(
                Modifier.weight(1f, fill = false).then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
            // The footer sits outside the weighted column, so its buttons stay below the content
            // even when the content is long.
            if (footer != null) Box(Modifier.padding(top = 12.dp)) { footer() }
        }
    }
}

/** A spinner with an optional caption under it. */
@Composable
fun PanoSpinner(label: String? = null) {
    val c = Pano.colors
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CircularProgressIndicator(Modifier.size(26.dp), color = c.accent, strokeWidth = 2.5.dp)
        // A null or blank label shows only the spinner.
        if (!label.isNullOrBlank()) Text(label, color = c.muted, style = PanoType.small)
    }
}

/** A whole-screen stop: a title, an explanation and the buttons that lead on. */
@Composable
fun BlockerScreen(title: String, message: String, actions: @Composable ColumnScope.() -> Unit) {
    val c = Pano.colors
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = c.text, style = PanoType.screenTitle, textAlign = TextAlign.Center)
            Text(message, color = c.muted, style = PanoType.note, textAlign = TextAlign.Center)
            // The actions column fills that width, so buttons that fill their width line up at the
            // same size.
            Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = actions)
        }
    }
}
