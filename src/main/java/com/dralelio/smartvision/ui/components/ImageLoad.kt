/*
 * Models an image load as one of three states: still loading, a ready bitmap, or a failure
 * message.
 */
package com.dralelio.smartvision.ui.components

import androidx.compose.ui.graphics.ImageBitmap

// Состояние загрузки картинки.
sealed interface ImageLoad {
    data object Loading : ImageLoad
    data class Ready(val image: ImageBitmap) : ImageLoad
    data class Failed(val message: String) : ImageLoad
}
