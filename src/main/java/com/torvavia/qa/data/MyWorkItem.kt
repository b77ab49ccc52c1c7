/*
 * Holds one work item's test-case fields, run link and reopen details as a serializable record.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys, such as priority "P2" and a null
 * run_id.
 */
@Serializable
data class MyWorkItem(
    val feature_id: Int = 0,
    val tc_no: String = "",
    val name: String = "",
    val app: String = "",
    val priority: String = "P2",
    val status: String = "",
    val reason: String = "",
    val run_id: Int? = null,
    val reopen_note: String = "",
    val reopened_by: String = "",
    val reopened_at: String = "",
)
