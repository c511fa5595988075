package com.dralelio.smartvision.data.api

/** List of RT objects. */
data class RtObjects(val allTrackers: Boolean, val objects: List<RtObject>)
