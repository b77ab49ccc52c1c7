/*
 * Carries the data for a new plan; only name is required, and every other field defaults to empty.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses property names as keys, so due_date keeps its snake_case form.
 */
@Serializable
data class NewPlan(
    val name: String,
    val notes: String = "",
    val assignee: String = "",
    val due_date: String = "",
    val apps: List<String> = emptyList(),
    val priorities: List<String> = emptyList(),
    val platforms: List<String> = emptyList(),
)
