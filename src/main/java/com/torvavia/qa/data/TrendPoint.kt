/*
 * Carries one day's test counts with coverage and pass-rate percentages; defaults let absent keys
 * decode, leaving pass_rate_pct null.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class TrendPoint(
    val day: String = "",
    val total: Int = 0,
    val executed: Int = 0,
    val approved: Int = 0,
    val awaiting: Int = 0,
    val failed: Int = 0,
    val to_test: Int = 0,
    val coverage_pct: Double = 0.0,
    val pass_rate_pct: Double? = null,
)
