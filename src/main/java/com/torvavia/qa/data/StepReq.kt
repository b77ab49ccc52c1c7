/*
 * Serializable step payload; only status is required, and missing fields decode to their defaults.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class StepReq(
    val status: String,
    val note: String = "",
    val evidence: String = "",
    val remark: Boolean = false,
)
