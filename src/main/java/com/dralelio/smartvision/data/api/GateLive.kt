/*
 * Pairs a list of parsed gate events with a lastId value.
 */
package com.dralelio.smartvision.data.api

data class GateLive(val rows: List<GateEvent>, val lastId: Long)
