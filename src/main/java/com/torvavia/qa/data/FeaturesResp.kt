package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Response body: { features, review_totals, skipped_count, types, tags }. */
@Serializable
data class FeaturesResp(
    val features: List<Feature> = emptyList(),
    val review_totals: Map<String, Int> = emptyMap(),
    val skipped_count: Int = 0,
    val types: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
)
