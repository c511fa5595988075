package com.dralelio.smartvision.data.api

/** One coloured track span: a state between times t0 and t1. */
data class Span(val state: String, val t0: Double, val t1: Double)
