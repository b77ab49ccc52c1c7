/*
 * Models one change record for kotlinx serialization; every field but id has a default, so
 * decoding input that lacks those keys still succeeds.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Change(
    val id: Int,
    val repo: String = "",
    val sha: String = "",
    val branch: String = "",
    val author: String = "",
    val committed_at: String = "",
    val title: String = "",
    val description: String = "",
    val kind: String = "change",
    val files_changed: Int = 0,
    val additions: Int = 0,
    val deletions: Int = 0,
    val status: String = "pending",
    val signoff_by: String = "",
    val signoff_note: String = "",
    val approved_by: String = "",
    val approval_note: String = "",
    val app_id: String = "",
)
