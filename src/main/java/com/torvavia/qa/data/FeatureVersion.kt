/*
 * Holds one serializable version record whose fields all default to zero or an empty string.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, these defaults let decoding succeed when the input omits any field.
 */
@Serializable
data class FeatureVersion(
    val id: Int = 0,
    val version: Int = 0,
    val rev: Int = 0,
    val author: String = "",
    val actor: String = "",
    val summary: String = "",
    val note: String = "",
    val action: String = "",
    val created_at: String = "",
)
