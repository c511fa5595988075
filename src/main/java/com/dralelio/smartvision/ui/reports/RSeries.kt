package com.dralelio.smartvision.ui.reports

/**
 * Named chart series; points keep their list order, each a pair of doubles.
 */
data class RSeries(val label: String, val points: List<Pair<Double, Double>>)
