package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as zero or empty.
 */
@Serializable
data class DiffItem(
    val feature_id: Int = 0,
    val id: Int = 0,
    val name: String = "",
    val change: String = "",
    val detail: String = "",
) {
    // Uses feature_id when set, otherwise falls back to id.
    val caseId: Int get() = if (feature_id != 0) feature_id else id
}
