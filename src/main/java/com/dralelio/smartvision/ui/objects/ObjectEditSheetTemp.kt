// Temporary, until the objects branch is on main: PointPicker, hasLocation and myLocation belong to
// ui/objects/ObjectEditSheet.kt, which the objects area brings into the build; the building edit sheet
// calls them. These lines are that file's, unchanged. Delete this file when merging objects (the two
// would declare the same functions twice).
package com.dralelio.smartvision.ui.objects

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trp
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.map.PanoMap
import com.dralelio.smartvision.ui.map.dotIcon
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/** Полноэкранная карта для точного выбора места. */
@Composable
fun PointPicker(point: GeoPoint?, onPick: (GeoPoint) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val c = Pano.colors
    // Starts from the passed point, so Done is enabled at once when coordinates already exist.
    var pick by remember { mutableStateOf(point) }
    // A remembered one-slot array keeps the marker across recompositions, and writing to it does
    // not trigger a recomposition.
    val markerState = remember { arrayOfNulls<Marker>(1) }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(c.bg)) {
            // With no point, the map opens on this fixed centre at zoom 5; with a point, it opens
            // at zoom 16.
            val start = point ?: GeoPoint(55.75, 37.62)
            PanoMap(
                Modifier.fillMaxSize(),
                PaddingValues(bottom = 88.dp, start = 8.dp),
                center = start,
                zoom = if (point != null) 16.0 else 5.0,
                onReady = { mv ->
                    // Единственная метка: создаётся при первом выборе, дальше только переносится.
                    fun place(p: GeoPoint) {
                        var m = markerState[0]
                        if (m == null) {
                            m = Marker(mv).apply {
                                setAnchor(0.5f, 0.5f)
                                icon = dotIcon(ctx, Color(0xFF3B82F6), 26)
                            }
                            mv.overlays.add(m)
                            markerState[0] = m
                        }
                        m.position = p
                        mv.invalidate()
                    }
                    if (point != null) place(point)
                    // Ставим метку тапом и сразу показываем её на экране.
                    mv.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
                        // Tap and long press both move the pick, and returning true marks the
                        // event as handled.
                        override fun singleTapConfirmedHelper(p: GeoPoint): Boolean { pick = p; place(p); return true }
                        override fun longPressHelper(p: GeoPoint): Boolean { pick = p; place(p); return true }
                    }))
                },
            )
            Column(
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp)
                    .clip(RoundedCornerShape(10.dp)).background(c.glass).padding(12.dp),
                horizontalAlignment = Alignment.Start,
            ) { Text(tr("Коснитесь карты, чтобы поставить точку"), color = c.text, style = PanoType.rowTitle) }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PanoButton(tr("Отмена"), onClose, Modifier.weight(1f))
                // pick is non-null whenever this button is enabled, so onPick always gets a point.
                PanoButton(trp("кнопка", "Готово"), { pick?.let(onPick) }, Modifier.weight(1f), BtnVariant.Primary,
                    enabled = pick != null)
            }
        }
    }
}

/** Есть ли на телефоне разрешение на местоположение (точное или примерное). */
fun hasLocation(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** Берём свежую точку: последнюю из GPS/сети и, если её нет, одно новое определение. */
@SuppressLint("MissingPermission") // вызываем только при имеющемся разрешении
fun myLocation(ctx: Context, onFix: (Double, Double) -> Unit) {
    // Returns silently without permission; callers request it first.
    if (!hasLocation(ctx)) return
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    if (providers.isEmpty()) {
        Toasts.error(tr("Определение местоположения выключено в настройках телефона"))
        return
    }
    // Свежий последний пеленг (не старше 10 минут).
    val best = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .filter { System.currentTimeMillis() - it.time < 10 * 60_000 }
        .minByOrNull { it.accuracy }
    if (best != null) {
        onFix(best.latitude, best.longitude)
        // A fix coarser than 500 m is still used, only with a warning. toInt truncates the radius,
        // so 812.7 shows as 812.
        if (best.accuracy > 500) Toasts.show(tr("Точность около {accuracy} м: уточните точку на карте", "accuracy" to best.accuracy.toInt()))
        return
    }
    // Пеленга нет — просим одно новое определение.
    Toasts.show(tr("Определяем местоположение"))
    // Results are delivered on the main looper, so onFix runs on the UI thread.
    lm.requestSingleUpdate(providers.first(), object : LocationListener {
        override fun onLocationChanged(l: Location) {
            onFix(l.latitude, l.longitude)
            if (l.accuracy > 500) Toasts.show(tr("Точность около {accuracy} м: уточните точку на карте", "accuracy" to l.accuracy.toInt()))
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }, Looper.getMainLooper())
}
