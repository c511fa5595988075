/*
 * Imports a picked file as gate passes for the view model's id, using the kind held in pendingKind
 * when the call runs. It then reports the added, skipped and bad counts and reloads the passes.
 */
package com.dralelio.smartvision.ui.gate

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.gatePassImport
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.readPicked
import com.dralelio.smartvision.ui.components.Toasts

internal class PassesHeadImport(private val ctx: Context, private val uri: Uri, private val vm: GateCardViewModel, private val pendingKind: MutableState<String>) {
    suspend operator fun invoke() {
        // Any exception, including a failure while reading the file, is caught and its message or
        // a fallback is shown, and the passes are not reloaded.
        try {
            val file = readPicked(ctx, uri, 2097152)
            val api = DralelioApp.instance.api
            val kind = pendingKind.value
            val (added, skipped, bad) = api.gatePassImport(vm.id, kind, file.name, file.bytes)
            Toasts.ok(tr("Добавлено {added}, уже были {skipped}, не распознано {bad}", "added" to added, "skipped" to skipped, "bad" to bad)) ; vm.loadPasses() } catch (e: Exception)
        { Toasts.error(e.message ?: tr("Не удалось загрузить список")) } }
}
