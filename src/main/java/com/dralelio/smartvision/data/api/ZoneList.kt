/*
 * Pairs a list of zones with a palette of color strings.
 */
package com.dralelio.smartvision.data.api

data class ZoneList(val zones: List<Zone>, val palette: List<String>)
