/*
 * Groups one KPI's icon, label, shown value, colour and subline.
 */
package com.dralelio.smartvision.ui.dashboard

import androidx.compose.ui.graphics.Color

private data class KpiSpec(
    val icon: String, val label: String, val value: String, val color: Color,
    val sub: String,
)
