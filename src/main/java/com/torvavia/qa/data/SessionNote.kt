/*
 * Holds one session note, decoded or encoded through kotlinx serialization.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any of them may be absent from decoded input.
 */
@Serializable
data class SessionNote(
    val id: Int = 0,
    val kind: String = "note",
    val text: String = "",
    val evidence: List<String> = emptyList(),
    val at: String = "",
    val created_at: String = "",
    val issue_id: Int = 0,
)
