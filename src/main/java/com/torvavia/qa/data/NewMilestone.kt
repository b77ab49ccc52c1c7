/*
 * Serializable milestone payload in which only name is required and every other field defaults to
 * empty.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class NewMilestone(
    val name: String,
    val version: String = "",
    val due_date: String = "",
    val notes: String = "",
    val apps: List<String> = emptyList(),
)
