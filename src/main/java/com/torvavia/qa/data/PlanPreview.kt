/*
 * Serializable preview of a plan's member count and time estimates with per-platform counts;
 * defaults let absent fields decode.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanPreview(
    val member_count: Int = 0,
    val est_minutes: Int = 0,
    val est_human: String = "",
    val by_platform: Map<String, Int> = emptyMap(),
)
