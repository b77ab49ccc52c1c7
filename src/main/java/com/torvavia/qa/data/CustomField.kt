/*
 * Describes one custom field definition as a kotlinx-serializable data class.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are absent; field_type then becomes
 * "text".
 */
@Serializable
data class CustomField(
    val id: Int = 0,
    val key: String = "",
    val label: String = "",
    val field_type: String = "text",
    val options: List<String> = emptyList(),
    val required: Boolean = false,
    val app_scope: String = "",
)
