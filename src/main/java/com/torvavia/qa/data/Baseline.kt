/*
 * Holds one baseline record whose snake_case property names serve as its serialized keys.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when fields are missing.
 */
@Serializable
data class Baseline(
    val id: Int = 0,
    val app_id: String = "",
    val name: String = "",
    val is_master: Boolean = false,
    val parent_id: Int? = null,
    val case_count: Int = 0,
    val description: String = "",
    val created_at: String = "",
    val created_by: String = ""
)
