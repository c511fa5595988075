/*
 * Keeps the dashboard summary, its chart series and the chosen period as Compose state, fetched
 * through the inherited load and act helpers. refresh loads the summary and then the chart for the
 * current period. choosePeriod reloads only the chart, and checkNow fires the probe and SLA
 * triggers before calling refresh.
 */
package com.dralelio.smartvision.ui.dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.data.api.ChartSeries
import com.dralelio.smartvision.data.api.DashboardData
import com.dralelio.smartvision.data.api.charts
import com.dralelio.smartvision.data.api.dashboard
import com.dralelio.smartvision.data.api.triggerProbes
import com.dralelio.smartvision.data.api.triggerSla
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import kotlinx.coroutines.launch

/** Сводка + графики. checkNow запускает проверки проб и SLA, затем перезагружает данные. */
class DashboardViewModel : PanoViewModel() {

    var data by mutableStateOf<DashboardData?>(null); private set
    var chart by mutableStateOf<ChartSeries?>(null); private set
    var period by mutableStateOf("1h"); private set

    /**
     * Clears data and chart but keeps period, so the next refresh uses the last chosen period.
     */
    override fun resetSession() {
        super.resetSession()
        data = null
        chart = null
    }

    suspend fun refresh() {
        // A null from load leaves the previous value in place rather than blanking it.
        load { api.dashboard() }?.let { data = it }
        load { api.charts(period) }?.let { chart = it }
    }

    fun choosePeriod(p: String) {
        period = p
        // A reply for a period that is no longer chosen is dropped.
        viewModelScope.launch { load { api.charts(p) }?.let { if (period == p) chart = it } }
    }

    fun checkNow() {
        act(tr("Проверка запущена")) {
            // refresh is called only after both trigger calls have returned.
            api.triggerProbes(); api.triggerSla(); refresh()
        }
    }
}
