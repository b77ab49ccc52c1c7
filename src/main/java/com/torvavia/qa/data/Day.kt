/*
 * Serializable per-day record of active and idle minutes, punch-ins and status; fields missing
 * from the input take defaults.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Day(
    val day: String = "",
    val active_min: Double = 0.0,
    val idle_min: Double = 0.0,
    val punched_in: Int = 0,
    val finitetime_status: String = "",
)
