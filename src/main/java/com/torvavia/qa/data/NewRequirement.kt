/*
 * Serializable requirement payload where only title is required; other fields default to empty
 * strings, and status defaults to draft.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class NewRequirement(
    val title: String,
    val description: String = "",
    val status: String = "draft",
    val app: String = "",
    val ext_ref: String = "",
    val source_url: String = ""
)
