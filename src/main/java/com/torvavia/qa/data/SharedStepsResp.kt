/*
 * Deserializes a response's shared_steps list, falling back to an empty list when the field is
 * absent.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedStepsResp(
    val shared_steps: List<SharedStep> = emptyList()
)
