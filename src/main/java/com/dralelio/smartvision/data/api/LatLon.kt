package com.dralelio.smartvision.data.api

/** A point in degrees. */
data class LatLon(val lat: Double, val lon: Double)
