/*
 * Renders the tracking sheet body as a class that is called inside a Column and reads the view
 * model and the current user. It draws up to three parts in order: a panel of unknown phones for
 * users who can edit, then a spinner or an empty-state message, then one DeviceRow per device in
 * the snapshot. Row actions mostly write the chosen device into the caller's MutableState holders
 * (video, edit, confirmDelete) or the phone into adding, leaving the caller to react. Selecting a
 * device or opening its video also clears devicesOpen.
 */
package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.data.api.TrackerDevice
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.EmptyState
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.PanoColors
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * This class writes to the caller's MutableState holders but never reads them.
 */
internal class TrackingSheetContent(
    private val vm: TrackingViewModel,
    private val me: Me,
    private val colors: PanoColors,
    private val adding: MutableState<String?>,
    private val bootstrap: Bootstrap?,
    private val devicesOpen: MutableState<Boolean>,
    private val video: MutableState<TrackerDevice?>,
    private val edit: MutableState<TrackerDevice?>,
    private val confirmDelete: MutableState<TrackerDevice?>,
) {

    @Composable operator fun invoke(receiver: ColumnScope) {
        // The panel needs both a non-empty unknown list and edit rights, so users who cannot edit
        // never see unknown phones.
        if (vm.snapshot.unknown.isNotEmpty() && me.canEdit) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(colors.amberTint)
                    .border(1.dp, colors.amberEdge, RoundedCornerShape(8.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    tr("Обнаружены новые устройства"),
                    color = colors.amber, style = PanoType.rowTitle,
                )
                for (u in vm.snapshot.unknown) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            u.phone, color = colors.text, style = PanoType.mono12,
                            modifier = Modifier.weight(1f),
                        )
                        PanoButton(
                            tr("Добавить"),
                            { adding.value = u.phone },
                            small = true,
                        )
                    }
                }
            }
        }

        // Loading is checked first, so an empty device list shows the spinner rather than the
        // empty state until vm.loaded is true.
        if (!vm.loaded) {
            PanoSpinner(tr("Загрузка"))
        } else if (vm.snapshot.devices.isEmpty()) {
            EmptyState(
                tr("Приборов нет"),
                if (me.canEdit) tr("Нажмите «Прибор», чтобы добавить.")
                else tr("В вашем аккаунте нет приборов."),
                PanoIcons.sat,
            )
        }
        // This loop sits outside the if/else, so devices already in the snapshot are listed even
        // while the spinner shows.
        for (d in vm.snapshot.devices) {
            DeviceRow(
                d, bootstrap?.protocolTitle(d.protocol) ?: d.protocol,
                me.canEdit, me.isSuperuser,
                {
                    vm.select(d.id)
                    // Selecting and opening video close the device list, while edit and delete
                    // leave it open.
                    devicesOpen.value = false
                },
                {
                    video.value = d
                    devicesOpen.value = false
                },
                { edit.value = d },
                { confirmDelete.value = d },
            )
        }
    }
}
