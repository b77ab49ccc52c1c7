/*
 * Holds progress counts and percentages as one serializable value; every field has a default, so
 * absent keys decode without error.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Only pass_rate_pct is nullable, defaulting to null, so an unknown pass rate stays distinct from
 * 0.0.
 */
@Serializable
data class Prog(
    val total: Int = 0,
    val to_test: Int = 0,
    val awaiting_approval: Int = 0,
    val approved: Int = 0,
    val failed: Int = 0,
    val executed: Int = 0,
    val coverage_pct: Double = 0.0,
    val pass_rate_pct: Double? = null,
    val approved_pct: Double = 0.0,
    val completed: Int = 0,
    val pending: Int = 0
)
