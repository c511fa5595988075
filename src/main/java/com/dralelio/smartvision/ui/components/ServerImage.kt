package com.dralelio.smartvision.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.theme.Pano
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pictures the server keeps behind the session (frames, passage photos, plans). */
object ServerImages {
    /**
     * Decodes [bytes], subsampled by powers of two until the longer side is at most [maxPx], so a
     * large photo never takes a full-size bitmap. Null when the bytes are no image.
     */
    fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}

/**
 * Loads [url] (server-relative or absolute) with the session's Authorization through the app's
 * [com.dralelio.smartvision.data.api.ApiClient]; a new [url] starts over from Loading.
 */
@Composable
fun rememberServerImage(url: String, maxPx: Int): ImageLoad {
    return produceState<ImageLoad>(ImageLoad.Loading, url, maxPx) {
        value = try {
            val bytes = DralelioApp.instance.api.getBytes(url)
            withContext(Dispatchers.Default) { ServerImages.decode(bytes, maxPx) }
                ?.let { ImageLoad.Ready(it.asImageBitmap()) } ?: ImageLoad.Failed(tr("Не удалось показать картинку"))
        } catch (e: ApiError) {
            ImageLoad.Failed(e.message ?: tr("Не удалось"))
        }
    }.value
}

/** A server picture; a plain card-coloured box stands in while it loads or when it fails. */
@Composable
fun ServerImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    contentDescription: String? = null,
) {
    when (val img = rememberServerImage(url, 1280)) {
        is ImageLoad.Ready -> Image(img.image, contentDescription, modifier, contentScale = contentScale)
        else -> Box(modifier.background(Pano.colors.card2))
    }
}
