package com.dralelio.smartvision.ui.objects

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.data.api.GeoItem
import com.dralelio.smartvision.data.api.ObjChoices
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSegmented
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.components.CheckRow
import com.dralelio.smartvision.ui.components.PanoSelect
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType
import kotlinx.coroutines.CoroutineScope

/**
 * Form body for the object edit sheet. Every field is a state holder passed in by the caller, so
 * the form reads and writes them but does not own or reset them.
 */
internal class ObjectEditSheetForm(private val kinds: List<Pair<String, String>>, private val c: PanoColors, private val kindState: MutableState<String>, private val nameState: MutableState<String>, private val codeState: MutableState<String>, private val subtitleState: MutableState<String>, private val addressState: MutableState<String>, private val suggestionsState: MutableState<List<GeoItem>>, private val scope: CoroutineScope, private val app: DralelioApp, private val latState: MutableState<String>, private val lonState: MutableState<String>, private val placeLabelState: MutableState<String?>, private val ctx: Context, private val locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val pickingState: MutableState<Boolean>, private val choicesState: MutableState<ObjChoices?>, private val choicesErrorState: MutableState<String?>, private val boot: Bootstrap?, private val trackerState: MutableState<Long?>, private val trunkState: MutableState<Long?>, private val cams: SnapshotStateList<Long>, private val noteState: MutableState<String>, private val errorState: MutableState<String?>) {
    @Composable
    fun ColumnScope.Content() {
        FormLabel(tr("Вид"))
        PanoSegmented(
            options = kinds,
            selected = kindState.value,
            onSelect = { k -> kindState.value = k },
        )
        FormLabel(tr("Название"))
        PanoTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            placeholder = tr("Название"),
            capitalize = true,
        )
        FormLabel(tr("Обозначение"))
        PanoTextField(
            value = codeState.value,
            onValueChange = { codeState.value = it },
            placeholder = tr("Госномер, инвентарный номер"),
            mono = true,
        )
        FormLabel(tr("Подзаголовок"))
        PanoTextField(
            value = subtitleState.value,
            onValueChange = { subtitleState.value = it },
            placeholder = tr("Маршрут, адрес, водитель"),
            capitalize = true,
        )

        // Место: адрес ↔ точка. Машина приходит с борта — геокод ей не нужен.
        if (kindState.value != "vehicle") {
            // This branch is hidden for vehicles, but switching kind does not clear the address,
            // lat or lon states, so earlier values survive a round trip back to another kind.
            FormLabel(tr("Где стоит"))
            PanoTextField(
                value = addressState.value,
                onValueChange = {
                    addressState.value = it
                },
                placeholder = tr("Адрес: начните вводить"),
                capitalize = true,
            )
            // Подсказки геокодера. По тапу берём адрес целиком и его точку.
            suggestionsState.value.forEach { item ->
                Text(
                    item.label,
                    style = PanoType.small,
                    color = c.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.card2)
                        .clickable {
                            // The suggestion's point is set before its label is copied into the
                            // address. Clearing the list afterwards hides every suggestion once
                            // one is chosen.
                            objectEditSheetSetPoint(scope, latState, lonState, app, placeLabelState, item.lat, item.lon)
                            addressState.value = item.label
                            suggestionsState.value = emptyList()
                        }
                        .padding(10.dp),
                )
            }
            // Координаты остаются точным редактором.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Latitude and longitude stay raw strings with no parsing or range check here.
                // KeyboardType.Decimal is only a keyboard hint and does not stop other characters
                // being typed.
                PanoTextField(
                    value = latState.value,
                    onValueChange = {
                        latState.value = it
                    },
                    placeholder = tr("Широта"),
                    keyboardType = KeyboardType.Decimal,
                    mono = true,
                    modifier = Modifier.weight(1f),
                )
                PanoTextField(
                    value = lonState.value,
                    onValueChange = {
                        lonState.value = it
                    },
                    placeholder = tr("Долгота"),
                    keyboardType = KeyboardType.Decimal,
                    mono = true,
                    modifier = Modifier.weight(1f),
                )
            }
            // The place note appears only while a label is set.
            placeLabelState.value?.let { Note(it) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This only raises the picking flag. Nothing in this form lowers it.
                PanoButton(
                    variant = BtnVariant.Tinted,
                    text = tr("Указать на карте"),
                    icon = PanoIcons.map,
                    onClick = { pickingState.value = true },
                )
                PanoButton(
                    variant = BtnVariant.Tinted,
                    text = tr("Моё местоположение"),
                    icon = PanoIcons.target,
                    onClick = {
                        useMyLocation(ctx, locPerm, scope, latState, lonState, app, placeLabelState)
                    },
                )
            }
            // Empty coordinates are allowed on purpose, meaning the object is not on the map.
            Note(tr("Пустые координаты: объекта нет на карте. Это законное состояние, выдуманная точка хуже пустой."))
        } else {
            Note(tr("Положение машины приходит от прибора живьём, своей точки у неё нет."))
        }
        FormLabel(tr("Оборудование"))
        val choices = choicesState.value
        when {
            // A loading error wins over the spinner: when an error is set, the error note shows
            // even while choices is still null.
            choicesErrorState.value != null ->
                Note(choicesErrorState.value!!, NoteKind.Err)
            choices == null -> PanoSpinner(tr("Загрузка оборудования"))
            else -> {
                // Один объект — один прибор и один транк.
                Text(tr("Прибор"), style = PanoType.small, color = c.muted)
                // The leading null entry lets the user clear the tracker. The caption falls back
                // to the raw protocol when boot is null or protocolTitle gives null.
                val trackerItems: List<Pair<Long?, String>> =
                    listOf<Pair<Long?, String>>(null to tr("Не выбран")) +
                        choices.trackers.map { t ->
                            t.id to "${t.name} · ${boot?.protocolTitle(t.protocol) ?: t.protocol}"
                        }
                PanoSelect(
                    options = trackerItems,
                    selected = trackerState.value,
                    onSelect = { trackerState.value = it },
                )
                Text(tr("Транк"), style = PanoType.small, color = c.muted)
                // Same null-first rule as trackers, so a trunk can be unset.
                val trunkItems: List<Pair<Long?, String>> =
                    listOf<Pair<Long?, String>>(null to tr("Не выбран")) +
                        choices.trunks.map { t -> t.id to t.name }
                PanoSelect(
                    options = trunkItems,
                    selected = trunkState.value,
                    onSelect = { trunkState.value = it },
                )
                // Камеры многие.
                Text(tr("Камеры"), style = PanoType.small, color = c.muted)
                // Empty camera list: tell the user rather than show an empty section.
                if (choices.cameras.isEmpty()) {
                    Note(tr("Камер в аккаунте нет"))
                }
                // The cams list holds camera ids. Checking adds the id and unchecking removes it.
                // With no cameras, only the note above appears and this loop draws nothing.
                choices.cameras.forEach { cam ->
                    CheckRow(
                        title = cam.name,
                        hint = cam.location,
                        checked = cams.contains(cam.id),
                        onChange = {
                            if (it) cams.add(cam.id) else cams.remove(cam.id)
                        },
                    )
                }
            }
        }
        FormLabel(tr("Заметка"))
        PanoTextField(
            value = noteState.value,
            onValueChange = { noteState.value = it },
            placeholder = tr("Для своих"),
            singleLine = false,
            minLines = 2,
            capitalize = true,
        )
        // The form-level error sits last, below all fields.
        errorState.value?.let { Note(it, NoteKind.Err) }
    }

    /**
     * With permission already granted, the device location becomes the point. Otherwise this only
     * asks for fine and coarse location, and no location is read on this path.
     */
    private fun useMyLocation(ctx: Context, locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, scope: CoroutineScope, latState: MutableState<String>, lonState: MutableState<String>, app: DralelioApp, placeLabelState: MutableState<String?>) {
        if (hasLocation(ctx)) {
            myLocation(ctx) { lat, lon -> objectEditSheetSetPoint(scope, latState, lonState, app, placeLabelState, lat, lon) }
        } else {
            locPerm.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }
}
