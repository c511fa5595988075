package com.dralelio.smartvision.data.api

/** One point of a track; [ts] is epoch seconds, [speedKmh] is null when the device sent none. */
data class TrackPoint(val ts: Double, val lat: Double, val lon: Double, val speedKmh: Double?)
