/*
 * Holds one feature record as a serializable value whose snake_case property names serve directly
 * as its keys when it is encoded or decoded.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so decoding input that omits a key yields that default;
 * TestStep must also be serializable for test_steps to encode.
 */
@Serializable
data class Feature(
    val id: Int,
    val app: String = "",
    val category: String = "",
    val name: String = "",
    val description: String = "",
    val priority: String = "P2",
    val test_type: String = "",
    val tags: String = "",
    val source: String = "seed",
    val pending: Int = 0,
    val signed_off: Int = 0,
    val approved: Int = 0,
    val rejected: Int = 0,
    val reopened: Int = 0,
    val cur: String? = null,
    val skipped: Int = 0,
    val skip_reason: String = "",
    val skip_by: String = "",
    val assignee: String = "",
    val assigned_to_me: Boolean = false,
    val validated: Int = 0,
    val validated_by: String = "",
    val validation_note: String = "",
    val est_minutes: Double = 0.0,
    val test_steps: List<TestStep> = emptyList(),
    val platform: String = "",
)
