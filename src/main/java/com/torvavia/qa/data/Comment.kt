package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode JSON with missing keys; absent
 * text fields arrive blank.
 */
@Serializable
data class Comment(
    val id: Int = 0,
    val entity_type: String = "",
    val entity_id: Int = 0,
    val author: String = "",
    val author_name: String = "",
    val body: String = "",
    val text: String = "",
    val created_at: String = ""
) {
    // Falls back to the other field when the preferred one is blank.
    val message: String get() = if (body.isNotBlank()) body else text
    val who: String get() = if (author_name.isNotBlank()) author_name else author
}
