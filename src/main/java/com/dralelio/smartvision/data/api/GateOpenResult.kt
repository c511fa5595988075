/*
 * Bundles a GateEvent, which may be null, with a pulseSec number.
 */
package com.dralelio.smartvision.data.api

data class GateOpenResult(val event: GateEvent?, val pulseSec: Double)
