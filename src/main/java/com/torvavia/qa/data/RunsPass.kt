package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Pass / fail / pass-rate triple. */
@Serializable
data class RunsPass(
    val passed: Int = 0,
    val failed: Int = 0,
    val pass_rate_pct: Double? = null,
)
