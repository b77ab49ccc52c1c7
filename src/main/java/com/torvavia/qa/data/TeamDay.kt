/*
 * Plain serializable record whose properties all have defaults, so input that lacks any key still
 * decodes.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Property names, snake_case ones included, are used unchanged as the serialized keys.
 */
@Serializable
data class TeamDay(
    val email: String = "",
    val day: String = "",
    val name: String = "",
    val org: String = "",
    val active_min: Double = 0.0,
    val idle_min: Double = 0.0,
    val punched_in: Int = 0,
    val finitetime_status: String = "",
)
