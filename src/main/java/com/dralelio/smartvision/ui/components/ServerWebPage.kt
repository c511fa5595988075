/*
 * Shows a server web page inside a Compose screen through an embedded WebView, with a top bar, a
 * loading spinner overlay and optional printing. Extra headers (the API's Authorization value and
 * an English-language marker) are built once and sent only with loads whose host equals the API
 * host. Links to that host are intercepted and reloaded with the headers, links to other hosts
 * load without them, and other schemes go to external apps. The system back key walks WebView
 * history first. When printable, a JavaScript bridge and a window.print override send page
 * printing to printPage.
 */
package com.dralelio.smartvision.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.print.PrintManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano

/** Открыть веб-страницу сервера внутри своего экрана.
 *  Во все запросы к своему хосту добавляется заголовок Authorization. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ServerWebPage(
    url: String,
    title: String,
    onClose: () -> Unit,
    printable: Boolean = false,
    /** Путь страницы, при переходе на который вместо навигации
     *  по сайту вызывается onReturn. */
    returnPath: String? = null,
    onReturn: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val c = Pano.colors
    val api = DralelioApp.instance.api
    // The API host is taken from the absolute URL of "/"; every header decision compares a URL's
    // host against this value.
    val ourHost = remember { Uri.parse(api.abs("/")).host }
    // Remembered without keys, so a later change of the auth header or language is not picked up
    // while this page stays composed.
    val headers = remember {
        buildMap {
            val authHeader = api.authHeader()
            if (authHeader != null) put("Authorization", authHeader)
            if (I18n.isEn) put("X-Pano-Lang", "en")
        }
    }
    // Set from the factory once the WebView exists; back handling, printing and disposal read it
    // at call time and do nothing useful while it is null.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var loading by remember { mutableStateOf(true) }

    // «Назад»: сначала по истории WebView, затем закрываем экран.
    val onBack = remember(onClose) {
        {
            val wv = webView
            if (wv != null && wv.canGoBack()) wv.goBack() else onClose()
        }
    }
    BackHandler(onBack = onBack)
    // Destroys the WebView when the page leaves composition so it does not outlive the screen.
    DisposableEffect(Unit) { onDispose { webView?.destroy() } }
    Column(Modifier.fillMaxSize().background(c.bg)) {
        // The top-bar back button calls onClose directly and skips WebView history, unlike the
        // system back key.
        PanoTopBar(title, onBack = onClose, actions = {
            if (printable) {
                PanoIconButton(
                    PanoIcons.doc, tr("Печать или PDF"),
                    onClick = { printPage(webView, ctx, title) },
                )
            }
        })
        Box(Modifier.fillMaxWidth().weight(1f).clipToBounds()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    WebView(it).apply {
                        setBackgroundColor(c.bg.toArgb())
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        if (printable) {
                            addJavascriptInterface(object {
                                @JavascriptInterface
                                fun print() {
                                    // Bridge methods are not run on the UI thread, so printing is
                                    // posted onto the view's thread before WebView and
                                    // PrintManager are touched.
                                    post { printPage(webView, ctx, title) }
                                }
                            }, "PanoPrint")
                        }
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                v: WebView, req: WebResourceRequest,
                            ): Boolean {
                                val u = req.url
                                val scheme = u.scheme.orEmpty()
                                // Returning true after the attempt stops the WebView from trying
                                // to load a scheme it cannot handle. FLAG_ACTIVITY_NEW_TASK is
                                // added because the factory context need not be an Activity.
                                if (scheme != "http" && scheme != "https") {
                                    // Не-http схемы (mailto:, tel: и т.п.) — внешнему приложению.
                                    try {
                                        it.startActivity(
                                            android.content.Intent(
                                                android.content.Intent.ACTION_VIEW, u
                                            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    } catch (_: Throwable) {
                                        // нет приложения для схемы — молча
                                    }
                                    return true
                                }
                                // A plain WebView navigation would not carry the custom headers,
                                // so same-host links are cancelled here and reloaded by hand with
                                // them.
                                if (u.host == ourHost) {
                                    val path = (u.path ?: "").trimEnd(*charArrayOf())
                                    // For example, with returnPath "/done", a link to the API host
                                    // at path "/done" fires onReturn and stays on the current
                                    // page. If onReturn is null, the navigation is simply dropped.
                                    if (returnPath != null &&
                                        path == returnPath.trimEnd(*charArrayOf())
                                    ) {
                                        // Вместо перехода — вернуться к вызывающему экрану
                                        onReturn?.invoke()
                                        return true
                                    }
                                    // свой хост — грузим с заголовками авторизации
                                    v.loadUrl(u.toString(), headersFor(ourHost, headers, u))
                                    return true
                                }
                                // чужой хост — WebView грузит сам, без заголовков
                                return false
                            }

                            override fun onPageStarted(v: WebView?, u: String?, f: Bitmap?) {
                                loading = true
                            }

                            override fun onPageFinished(v: WebView?, u: String?) {
                                loading = false
                                // На своём хосте подменяем window.print мостом PanoPrint.
                                if (printable && Uri.parse(u ?: "").host == ourHost) {
                                    v?.evaluateJavascript(
                                        "window.print=function(){PanoPrint.print();};", null
                                    )
                                }
                            }
                        }
                        // The first load uses the same host rule, so a start URL on another host
                        // gets no Authorization header.
                        loadUrl(url, headersFor(ourHost, headers, Uri.parse(url)))
                        // Publishing the view to state here enables the back handler, the print
                        // button and disposal.
                        webView = this
                    }
                },
            )
            // The spinner is drawn over the WebView in the same Box while a page is between
            // onPageStarted and onPageFinished.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    PanoSpinner(tr(""))
                }
            }
        }
    }
}

private fun printPage(wv: WebView?, ctx: Context, title: String) {
    // A null view makes this a no-op, for example when the print button is pressed before the
    // WebView is created.
    val view = wv ?: return
    val pm = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
    // The adapter prints the view's current content under the given title, and passing null
    // attributes leaves page setup to the system print dialog.
    pm.print(title, view.createPrintDocumentAdapter(title), null)
}

/**
 * Returns either the full header map or nothing. There is no per-header filtering, and an exact
 * host match is required.
 */
private fun headersFor(
    ourHost: String?,
    extra: Map<String, String>,
    u: Uri,
): Map<String, String> =
    if (u.host == ourHost) extra else emptyMap()
