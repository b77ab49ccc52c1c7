/*
 * One serializable comparison row per feature; absent fields decode to defaults, with priority
 * falling back to P2.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class CompareRow(
    val feature_id: Int = 0,
    val name: String = "",
    val priority: String = "P2",
    val cells: Map<String, String> = emptyMap(),
)
