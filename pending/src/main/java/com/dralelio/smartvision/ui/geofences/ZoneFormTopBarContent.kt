/*
 * Renders the confirm button for the zone form's top bar and passes every piece of form state to
 * zoneFormSave when it is tapped. The class is itself the composable lambda, so it can fill any
 * RowScope content slot. Only zone (to pick the label) and busy (to show loading) are read here;
 * everything else is forwarded untouched.
 */
package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Zone
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoButton

import kotlinx.coroutines.CoroutineScope

/**
 * Takes the form's MutableState holders themselves rather than their values, so zoneFormSave
 * receives the same holders the form fields write to.
 */
internal class ZoneFormTopBarContent(
    private val zone: Zone?,
    private val draft: ZoneDraft,
    private val scope: CoroutineScope,
    private val app: DralelioApp,
    private val onSaved: (Long) -> Unit,
    private val trackers: SnapshotStateList<Long>,
    private val radiusText: MutableState<String>,
    private val widthText: MutableState<String>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val desc: MutableState<String>,
    private val active: MutableState<Boolean>,
    private val enter: MutableState<Boolean>,
    private val exit: MutableState<Boolean>,
    private val speed: MutableState<String>,
    private val stay: MutableState<String>,
    private val absent: MutableState<String>,
    private val cooldown: MutableState<String>,
) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            // A null zone means a new zone is being created, which picks the add label; an
            // existing zone gets the save label. Reading busy.value during composition makes the
            // loading indicator follow busy.
            PanoButton(
                text = if (zone == null) tr("Добавить") else tr("Сохранить"),
                onClick = {
                    zoneFormSave(
                        draft = draft,
                        zone = zone,
                        trackers = trackers,
                        scope = scope,
                        radiusText = radiusText,
                        widthText = widthText,
                        name = name,
                        error = error,
                        busy = busy,
                        desc = desc,
                        active = active,
                        enter = enter,
                        exit = exit,
                        speed = speed,
                        stay = stay,
                        absent = absent,
                        cooldown = cooldown,
                        app = app,
                        onSaved = onSaved,
                    )
                },
                variant = BtnVariant.Primary,
                enabled = true,
                loading = busy.value,
            )
        }
    }
}
