/*
 * Holds one plan record as an immutable value that kotlinx.serialization encodes and decodes, with
 * its snake_case property names used directly as the serialized keys.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding needs it, while any other absent key falls back to its
 * default, such as status becoming open and remaining_seconds null.
 */
@Serializable
data class Plan(
    val id: Int,
    val title: String = "",
    val notes: String = "",
    val apps: List<String> = emptyList(),
    val priorities: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val assignee: String = "",
    val due_date: String = "",
    val status: String = "open",
    val member_count: Int = 0,
    val progress: Prog = Prog(),
    val est_minutes: Int = 0,
    val est_human: String = "",
    val started: Boolean = false,
    val deadline: String = "",
    val deadline_human: String = "",
    val started_at_human: String = "",
    val overdue: Boolean = false,
    val remaining_seconds: Double? = null,
    val complete: Boolean = false,
    val closed_at_human: String = "",
    val closed_by: String = "",
    val completed: Boolean = false,
    val ready_to_complete: Boolean = false,
    val closed_at: String = "",
    val platforms: List<String> = emptyList(),
)
