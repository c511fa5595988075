/*
 * Pairs a used amount with its limit as two integers.
 */
package com.dralelio.smartvision.data.api

data class Usage(
    val used: Int,
    val limit: Int
)
