/*
 * Serializable test-suite record whose fields all have defaults, so decoding tolerates JSON that
 * omits any of them.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Suite(
    val id: String = "",
    val app: String = "",
    val name: String = "",
    val category: String = "",
    val est_minutes: Int = 0,
    val custom: Boolean = false,
    val steps: List<TestStep> = emptyList(),
)
