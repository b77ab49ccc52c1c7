/*
 * Serializable named group of TestStep entries, where any omitted field takes its default.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedStep(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val steps: List<TestStep> = emptyList(),
)
