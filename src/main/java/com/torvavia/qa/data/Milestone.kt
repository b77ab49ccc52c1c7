/*
 * Holds one milestone's fields, decoded or encoded through kotlinx.serialization.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; absent keys take their defaults, and days_left becomes null.
 */
@Serializable
data class Milestone(
    val id: Int,
    val name: String = "",
    val version: String = "",
    val due_date: String = "",
    val status: String = "open",
    val notes: String = "",
    val apps: List<String> = emptyList(),
    val progress: Prog = Prog(),
    val days_left: Int? = null,
)
