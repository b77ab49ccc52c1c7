package com.torvavia.qa.data

/**
 * Every field has a default, so an alert can be built with no arguments.
 */
data class IdleAlert(
    val email: String = "",
    val name: String = "",
    val idleMin: Double = 0.0,
    val longestIdleMin: Double = 0.0,
    val idleEvents: Int = 0,
    val continuousIdleMin: Double = 0.0,
    val punchedIn: Boolean = false,
)
