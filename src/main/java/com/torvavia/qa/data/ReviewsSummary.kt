/*
 * Decodes a review summary of keyed totals, MeCounts and two ReopenedRow lists; any missing field
 * takes its default.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewsSummary(
    val totals: Map<String, Int> = emptyMap(),
    val me: MeCounts = MeCounts(),
    val reopened: List<ReopenedRow> = emptyList(),
    val my_approved: List<ReopenedRow> = emptyList(),
)
