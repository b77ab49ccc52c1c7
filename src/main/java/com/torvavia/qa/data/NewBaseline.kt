/*
 * Serializable baseline payload; description is empty when not given.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class NewBaseline(
    val app_id: String,
    val name: String,
    val description: String = "",
)
