/*
 * Serializable step outcome; every field defaults to an empty string, so decoding tolerates absent
 * fields.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class StepResult(
    val status: String = "",
    val note: String = "",
    val evidence: String = "",
)
