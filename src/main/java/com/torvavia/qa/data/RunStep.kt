/*
 * Serializable run step; defaults let fields missing from input decode as empty text or a null
 * result.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class RunStep(
    val title: String = "",
    val action: String = "",
    val expected: String = "",
    val result: StepResult? = null
)
