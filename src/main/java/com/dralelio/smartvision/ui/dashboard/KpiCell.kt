package com.dralelio.smartvision.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dralelio.smartvision.ui.components.KpiEdge
import com.dralelio.smartvision.ui.components.KpiTile

// Renders one (label, value, edge) entry as a KPI tile.
internal val KpiCell: @Composable (Triple<String, String, KpiEdge>, Modifier) -> Unit =
    { (label, value, edge), m -> KpiTile(label, value, m, edge) }
