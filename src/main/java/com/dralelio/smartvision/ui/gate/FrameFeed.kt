package com.dralelio.smartvision.ui.gate

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.ui.components.ServerImages

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Живая лента кадров одной камеры поста. Каждые [FrameRules.OK_MS] берёт свежий кадр;
 * при ошибке - прежний кадр не трогает, повтор по таймеру с растущей паузой.
 */
internal class FrameFeed(private val path: String) {
    /** Последний успешный кадр - заполнен сразу из кэша, пока жив процесс. */
    var image: ImageBitmap? by mutableStateOf(FrameCache.map.get(path)); private set
    /** Статус индикатора: Wait - ждём первый кадр, Ok - кадр пришёл, Off - кадр не пришёл. */
    var status by mutableStateOf(if (image != null) FrameStatus.Ok else FrameStatus.Wait); private set

    /** Крутится до отмены; [startDelayMs] - задержка перед первым запросом. */
    suspend fun run(startDelayMs: Long) {
        val api = DralelioApp.instance.api
        delay(startDelayMs)
        var fails = 0
        while (true) {
            // A fresh "t" parameter on every request keeps caches from serving an old frame. It is
            // joined with "&" if the path already has a query, otherwise with "?".
            val url = api.abs(path).let { it + if ('?' in it) "&" else "?" } +
                "t=" + System.currentTimeMillis()
            val ok = try {
                val bytes = fetchFrame(url, api.authHeader())
                val bm = withContext(Dispatchers.Default) { ServerImages.decode(bytes, 1280) }
                // A null decode counts as a failure. The previous image stays on screen.
                if (bm != null) {
                    val im = bm.asImageBitmap()
                    image = im
                    // The cache is keyed by path, so a new feed for the same path starts with this
                    // frame and Ok status.
                    FrameCache.map.put(path, im) // пережить пересоздание композиции
                    true
                } else false
            } catch (e: CancellationException) {
                // Cancellation must propagate, or the generic catch below would swallow it and the
                // loop would never stop.
                throw e
            } catch (e: Exception) {
                Log.w("PanoFrame", "кадр $path: ${e.javaClass.simpleName}: ${e.message}")
                false
            }
            if (ok) {
                status = FrameStatus.Ok
                // Any success resets the backoff, so the next failure waits the shortest pause
                // again.
                fails = 0
                delay(FrameRules.OK_MS)
            } else {
                fails++
                status = FrameStatus.Off
                delay(FrameRules.failDelay(fails))
            }
        }
    }
}

/**
 * One frame: a GET of the absolute [url] with the session's [auth] header on the app's shared
 * HTTP client, cut off after [FrameRules.TIMEOUT_MS]. A non-2xx answer throws like a lost network.
 */
internal suspend fun fetchFrame(url: String, auth: String?): ByteArray = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(url).apply { auth?.let { header("Authorization", it) } }.build()
    ApiClient.HTTP.newBuilder().callTimeout(FrameRules.TIMEOUT_MS, TimeUnit.MILLISECONDS).build()
        .newCall(request).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body?.bytes() ?: ByteArray(0)
        }
}
