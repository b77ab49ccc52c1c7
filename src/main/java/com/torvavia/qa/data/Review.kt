/*
 * Describes one review as a kotlinx-serializable value whose snake_case property names become its
 * field names; the properties track sign-off, approval, reopening and change details.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding, since missing fields take these defaults; with default Json
 * settings, unchanged default values are left out on encode.
 */
@Serializable
data class Review(
    val id: Int,
    val feature_id: Int = 0,
    val status: String = "pending",
    val reason: String = "",
    val signoff_by: String = "",
    val signoff_at: String = "",
    val signoff_note: String = "",
    val signoff_evidence: List<String> = emptyList(),
    val approved_by: String = "",
    val approved_at: String = "",
    val approval_note: String = "",
    val reopened_by: String = "",
    val reopened_at: String = "",
    val reopen_note: String = "",
    val change_title: String = "",
    val change_repo: String = "",
    val change_description: String = "",
)
