package com.dralelio.smartvision.ui.reports

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.icons.PanoIcons

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class PrintButton(
    private val res: ReportResult?,
    private val vm: ReportsViewModel,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val printing: MutableState<Boolean>,
) {
        @Composable
        operator fun invoke(rowScope: RowScope) {
            // Shown only when a result exists, and disabled while printing so a second job cannot
            // start.
            if (res != null) PanoIconButton(
                PanoIcons.doc, tr("Печать или PDF"), enabled = !printing.value,
                onClick = remember(vm, scope, ctx) {
                    {
                        // HTML строится в фоновом потоке, затем уходит на печать.
                        vm.printJob()?.let { (name, job) ->
                            printing.value = true
                            // Reached only when printJob returned a name and job; printing is
                            // already true, so the button disables before the work begins.
                            scope.launch {
                                try {
                                    val html = withContext(Dispatchers.Default) { job() }
                                    ReportPrinter.print(ctx, html, name)
                                } catch (t: Exception) {
                                    // Failures from building the HTML or from printing become an
                                    // error toast, with a fallback text when the exception has no
                                    // message.
                                    Toasts.error(t.message ?: tr("Не удалось подготовить печать"))
                                } finally {
                                    // Reset in finally so the button is enabled again after
                                    // success or failure.
                                    printing.value = false
                                }
                            }
                        }
                    }
                },
            )
        }
    }
