/*
 * Draws a floor-plan bitmap with room marks laid over it. The user can zoom and pan the whole
 * plan, and can either tap marks or drag them to new 0..1 positions, depending on the arranging
 * flag. PlanView keeps zoom and pan in remembered state and applies them through one graphics
 * layer to both the image and the marks, so the marks stay attached to the plan. Each mark is
 * placed with PlanGeom from its normalized coordinates and from the fit computed for the current
 * container size. Drags edit a local copy of the list, which is passed to onMoved when a drag ends
 * and is replaced whenever a new marks list arrives. MarkChip draws each mark as a status-coloured
 * circle with an optional label.
 */
package com.dralelio.smartvision.ui.buildings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.data.api.RoomMark
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import kotlin.math.roundToInt

/**
 * Интерактивный план помещения: зум щипком, сброс двойным тапом, пан таскиванием.
 *
 * В режиме просмотра тап по метке вызывает onTapMark. Режим расстановки
 * включает родитель; по окончании таскания метки вызывается onMoved.
 */
@Composable
fun PlanView(
    image: ImageBitmap,
    marks: List<RoomMark>,
    cameraName: (Long) -> String?,
    arranging: Boolean,
    onTapMark: (Int) -> Unit,
    onMoved: (List<RoomMark>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Pano.colors
    // Height is raised to at least 1 to avoid dividing by zero, and the ratio is clamped so
    // extreme images keep a usable box; a 4000x1000 image gives 4.0, which is cut to 2.2.
    val aspectRatio = (image.width.toFloat() / image.height.coerceAtLeast(1)).coerceIn(0.6f, 2.2f)

    // Zoom and pan are remembered without keys, so they survive a new marks list and are reset
    // only by the double tap below.
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Локальная копия меток, которую меняет драг; сбрасывается при новых marks.
    var localMarks by remember(marks) { mutableStateOf(marks) }

    val shape = RoundedCornerShape(10.dp)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clip(shape)
            .background(Color(0xFFF4F6FA))
            .border(1.dp, colors.border, shape)
            .clipToBounds()
            .pointerInput(Unit) {
                // Scale is held to 1..6. Because the layer scales around its centre, the content
                // overhangs each side by size*(scale-1)/2, so the offset is bounded by that
                // amount; with a 1000 px wide box at scale 2, x may range from -500 to 500 and no
                // empty area shows.
                detectTransformGestures { _, pan, zoom, _ ->
                    val newScale = (scale * zoom).coerceIn(1f, 6f)
                    val maxX = size.width * (newScale - 1) / 2f
                    val maxY = size.height * (newScale - 1) / 2f
                    scale = newScale
                    offset = Offset(
                        (offset.x + pan.x).coerceIn(-maxX, maxX),
                        (offset.y + pan.y).coerceIn(-maxY, maxY),
                    )
                }
            }
            .pointerInput(Unit) {
                // A double tap restores the unzoomed, centred view.
                detectTapGestures(onDoubleTap = {
                    scale = 1f
                    offset = Offset.Zero
                })
            },
    ) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // The fit depends only on container and image sizes, so it is recomputed here on every
        // layout pass rather than remembered.
        val fit = PlanGeom.fit(widthPx, heightPx, image.width.toFloat(), image.height.toFloat())

        // Marks are children of this scaled and translated layer, so they move with the image at
        // any zoom.
        Box(
            modifier = Modifier.fillMaxSize().graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                translationX = offset.x,
                translationY = offset.y,
            ),
        ) {
            Image(
                bitmap = image,
                contentDescription = tr("План этажа"),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )

            localMarks.forEachIndexed { index, mark ->
                val point = PlanGeom.toPoint(mark.x, mark.y, fit)
                // The modifier order matters: the position is applied in plan pixels, then the
                // counter-scale uses a top-left origin so the point stays fixed. The -14dp shift
                // then lands inside that counter-scaled space, so it equals 14dp on screen at
                // every zoom and centres the 28dp circle on the point.
                Box(
                    modifier = Modifier
                        .offset { IntOffset(point.x.roundToInt(), point.y.roundToInt()) }
                        // Контрообратный зум: маркер остаётся читаемым
                        // при любом увеличении плана.
                        .graphicsLayer(
                            scaleX = 1f / scale,
                            scaleY = 1f / scale,
                            transformOrigin = TransformOrigin(0f, 0f),
                        )
                        .offset(x = (-14).dp, y = (-14).dp)
                        .pointerInput(arranging, index, marks) {
                            // The handler restarts whenever arranging changes, switching between
                            // dragging and tapping, and with new marks, whose local copy it then
                            // reads. Each drag step reads and writes that copy at once, so steps
                            // that come before the next recomposition build on each other.
                            if (arranging) {
                                // onMoved receives the whole local list, including every move made
                                // since marks last changed, not just this mark.
                                detectDragGestures(
                                    onDragEnd = { onMoved(localMarks) },
                                    onDrag = { change, drag ->
                                        change.consume()
                                        val current = localMarks[index]
                                        // Палец двигается в пикселях экрана,
                                        // а координаты метки нормированы уже
                                        // после fit. Переводим дельту в norm,
                                        // поделив на масштаб картинки в экране.
                                        val newX = (current.x +
                                            drag.x * (1f / scale) / fit[2]).coerceIn(0.0, 1.0)
                                        val newY = (current.y +
                                            drag.y * (1f / scale) / fit[3]).coerceIn(0.0, 1.0)
                                        localMarks = localMarks.toMutableList().also {
                                            // The drag delta arrives in screen pixels because of
                                            // the counter-scale. Multiplying by 1/scale converts
                                            // it to plan pixels, and dividing by the fit entry
                                            // converts it to 0..1 units; at scale 2 a 100 px drag
                                            // becomes 50 px, which is 0.1 if fit[2] is 500.
                                            // Results are clamped so a mark cannot leave the plan.
                                            it[index] = current.copy(x = newX, y = newY)
                                        }
                                    },
                                )
                            } else {
                                // The index refers to localMarks, which keeps the same order as
                                // marks.
                                detectTapGestures(onTap = { onTapMark(index) })
                            }
                        },
                ) {
                    // The mark comes from localMarks, so the chip follows the finger while it is
                    // being dragged.
                    MarkChip(mark = mark, cameraName = cameraName, emphasized = arranging)
                }
            }
        }
    }
}

@Composable
private fun MarkChip(
    mark: RoomMark,
    cameraName: (Long) -> String?,
    emphasized: Boolean,
) {
    val colors = Pano.colors
    // Цвет круга по статусу камеры.
    val statusColor = when {
        // A mark without a camera is always purple, whatever its status string is.
        mark.cameraId == null -> colors.purple
        mark.status == "up" -> colors.green
        mark.status == "down" -> colors.red
        else -> colors.muted
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(Color.White)
                .border(if (emphasized) 3.dp else 2.dp, statusColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A camera icon marks camera-bound marks, and a small dot marks the rest.
            if (mark.cameraId != null) {
                Icon(
                    PanoIcons.cam,
                    contentDescription = null,
                    tint = Color(0xFF111827),
                    modifier = Modifier.size(16.dp),
                )
            } else {
                // Метка без камеры: точка цвета статуса.
                Box(Modifier.size(8.dp).clip(CircleShape).background(statusColor))
            }
        }
        // The label falls back in order: title, then label, then the camera name looked up by
        // cameraId. A missing camera or a null name yields an empty string.
        val label = mark.title.ifBlank { mark.label.ifBlank { mark.cameraId?.let { cameraName(it) }.orEmpty() } }
        // When every source is blank, neither the spacer nor the text is drawn, so only the circle
        // shows.
        if (label.isNotBlank()) {
            Spacer(Modifier.width(4.dp))
            // The label is kept to one line of at most 120dp and is ellipsized, so long names do
            // not stretch the chip across the plan.
            Text(
                text = label,
                modifier = Modifier
                    .widthIn(max = 120.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xCC111827))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}
