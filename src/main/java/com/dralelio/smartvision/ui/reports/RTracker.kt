/*
 * Holds one tracker's numeric id and its label, plate and protocol text.
 */
package com.dralelio.smartvision.ui.reports

data class RTracker(val id: Long, val label: String, val plate: String, val protocol: String)
