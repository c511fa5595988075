package com.dralelio.smartvision.data.api

/**
 * Diagnostics for one gate camera — asked / got, delivery
 * ratio, average latency, plates read and rejected.
 */
data class GateCamDiag(
  val asked: Int, val got: Int, val delivery: Double?,
  val avgMs: Int?, val plates: Int, val rejected: Int,
)
