package com.dralelio.smartvision.ui.map

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dralelio.smartvision.ui.theme.Pano
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

/**
 * The app's map: an osmdroid [MapView] inside Compose. No tile server stands behind this build, so
 * the view never downloads tiles (it shows the ones osmdroid already has cached, over a plain grid
 * in the theme's colours); shapes and markers that callers add are drawn as usual.
 *
 * [center] and [zoom] set the first view only; [padding] marks the edges the caller covers with its
 * own controls, and the map centres its content in what is left. [onReady] gets the view once, when
 * it is created, so callers add their overlays there or keep the view for later effects.
 */
@Composable
fun PanoMap(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(0.dp),
    center: GeoPoint = GeoPoint(55.75, 37.62),
    zoom: Double = 10.0,
    onReady: (MapView) -> Unit = {},
) {
    val colors = Pano.colors
    val dir = LocalLayoutDirection.current
    // The centre of the uncovered part lies half the difference of opposite paddings off the middle.
    val (shiftX, shiftY) = with(LocalDensity.current) {
        ((padding.calculateLeftPadding(dir) - padding.calculateRightPadding(dir)) / 2).roundToPx() to
            ((padding.calculateTopPadding() - padding.calculateBottomPadding()) / 2).roundToPx()
    }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            configure(ctx)
            MapView(ctx).apply {
                setUseDataConnection(false)
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                isTilesScaledToDpi = true
                setMinZoomLevel(3.0)
                overlayManager.tilesOverlay.loadingBackgroundColor = colors.bg2.toArgb()
                overlayManager.tilesOverlay.loadingLineColor = colors.grid.toArgb()
                controller.setZoom(zoom)
                controller.setCenter(center)
                onReady(this)
            }
        },
        update = { it.setMapCenterOffset(shiftX, shiftY) },
        onRelease = { it.onDetach() },
    )
}

/** osmdroid reads its settings once per process; the user agent names this app. */
private fun configure(ctx: Context) {
    val conf = Configuration.getInstance()
    if (conf.userAgentValue == ctx.packageName) return
    conf.load(ctx, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    conf.userAgentValue = ctx.packageName
}

/**
 * A round marker icon: a disc of [color], [sizeDp] across, ringed by [strokeDp] of [strokeColor].
 */
fun dotIcon(
    ctx: Context,
    color: Color,
    sizeDp: Int = 18,
    strokeDp: Int = 3,
    strokeColor: Color = Color.White,
): Drawable {
    val d = ctx.resources.displayMetrics.density
    return GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color.toArgb())
        setStroke((strokeDp * d).toInt(), strokeColor.toArgb())
        val px = (sizeDp * d).toInt()
        setSize(px, px)
    }
}
