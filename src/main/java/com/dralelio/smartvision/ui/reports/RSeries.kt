package com.dralelio.smartvision.ui.reports

/**
 * Named chart series; points keep their list order, each a time and a value that is null in a gap.
 */
data class RSeries(val label: String, val points: List<Pair<Double, Double?>>)
