package com.dralelio.smartvision.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.i18n.tr
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An image that the app's server keeps (a floor plan): fetched through the app's ApiClient, so the
 * session's Authorization goes with it, and decoded with its longer side at most [maxPx].
 * The state starts over at [ImageLoad.Loading] only when [url] changes.
 */
@Composable
fun rememberServerImage(url: String, maxPx: Int): ImageLoad {
    val state = remember(url) { mutableStateOf<ImageLoad>(ImageLoad.Loading) }
    LaunchedEffect(url, maxPx) {
        state.value = try {
            val bytes = DralelioApp.instance.api.getBytes(url)
            val bitmap = withContext(Dispatchers.Default) { decodeScaled(bytes, maxPx) }
            if (bitmap != null) ImageLoad.Ready(bitmap.asImageBitmap())
            else ImageLoad.Failed(tr("Не удалось открыть картинку"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImageLoad.Failed(e.message ?: tr("Не удалось открыть картинку"))
        }
    }
    return state.value
}

/** Decodes at the smallest power-of-two step down that brings the longer side within [maxPx]. */
private fun decodeScaled(bytes: ByteArray, maxPx: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
}
