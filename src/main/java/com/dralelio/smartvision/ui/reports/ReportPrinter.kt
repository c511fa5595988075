/*
 * Prints an HTML string by loading it into a new WebView. Once the page has loaded, the WebView's
 * print adapter is wrapped in one that forwards every call and releases the view in onFinish, and
 * a landscape A4 job is started. The view field holds the latest WebView, so a new call destroys
 * the previous one first. release clears that field only while it still points at the same view.
 */
package com.dralelio.smartvision.ui.reports

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

/**
 * Печать готового HTML-отчёта: грузим его во временный WebView и отдаём
 * системному PrintManager (A4, альбомная ориентация).
 * Один активный WebView (повторный вызов уничтожает предыдущий).
 */
object ReportPrinter {

    private var view: WebView? = null

    fun print(ctx: Context, html: String, job: String) {
        view?.destroy()
        val wv = WebView(ctx)
        // onPageFinished can fire more than once for one load, and this flag lets only the first
        // call start a job.
        var started = false
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String?) {
                if (started) return; started = true
                val pm = ctx.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                if (pm == null) {
                    Toasts.error(tr("Печать на этом телефоне недоступна"))
                    // Without a print service the WebView is released at once, since no onFinish
                    // will come.
                    release(v); return
                }
                val adapter = v.createPrintDocumentAdapter(job)
                // Освобождаем WebView по завершении печати.
                val watching = object : PrintDocumentAdapter() {
                    override fun onStart() = adapter.onStart()
                    override fun onLayout(
                        old: PrintAttributes?, new: PrintAttributes,
                        cancel: CancellationSignal?, cb: LayoutResultCallback?, extras: Bundle?,
                    ) = adapter.onLayout(old, new, cancel, cb, extras)
                    override fun onWrite(
                        pages: Array<PageRange>, dest: ParcelFileDescriptor,
                        cancel: CancellationSignal?, cb: WriteResultCallback?,
                    ) = adapter.onWrite(pages, dest, cancel, cb)
                    // The wrapped adapter finishes first, and only then is the view it draws from
                    // released.
                    override fun onFinish() { adapter.onFinish(); release(v) }
                }
                val attrs = PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).build()
                pm.print(job, watching, attrs)
            }
        }
        // The page loads asynchronously, so view is already set when onPageFinished runs.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        view = wv
    }

    private fun release(v: WebView) {
        // The identity check keeps a newer WebView from a later print call from being cleared from
        // the field.
        if (view === v) view = null
        // destroy is posted, so it runs after the current callback returns and not while the view
        // is still inside it.
        v.post { v.destroy() }
    }
}
