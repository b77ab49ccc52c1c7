/*
 * Serializable record of one app's test counts with coverage and pass-rate percentages.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding, and the pass rate may stay null.
 */
@Serializable
data class AppCov(
    val app: String = "",
    val name: String = "",
    val total: Int = 0,
    val executed: Int = 0,
    val approved: Int = 0,
    val failed: Int = 0,
    val to_test: Int = 0,
    val coverage_pct: Double = 0.0,
    val pass_rate_pct: Double? = null
)
