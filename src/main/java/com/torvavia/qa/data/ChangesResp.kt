/*
 * Serializable response with a change list and counts keyed by string; either field, when absent,
 * decodes to empty.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangesResp(
    val changes: List<Change> = emptyList(),
    val counts: Map<String, Int> = emptyMap()
)
