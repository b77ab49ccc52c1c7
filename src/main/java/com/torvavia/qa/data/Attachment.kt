/*
 * Serializable record of one attachment; every property has a default, so decoding tolerates
 * absent fields.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val id: Int = 0,
    val url: String = "",
    val ref: String = "",
    val name: String = "",
    val filename: String = "",
    val kind: String = "",
    val uploaded_by: String = "",
    val created_at: String = "",
)
