/*
 * Pairs one report column with an integer sort direction.
 */
package com.dralelio.smartvision.ui.reports

data class RSort(val col: RCol, val dir: Int)
