/*
 * Holds one run's summary as a serializable record of status strings and step counts.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so input without it fails to decode, while other keys may be missing.
 */
@Serializable
data class RunSummary(
    val id: Int,
    val suite_id: String = "",
    val suite_name: String = "",
    val status: String = "in_progress",
    val admin_status: String = "",
    val answered: Int = 0,
    val total_steps: Int = 0,
    val fails: Int = 0,
    val tester: String = "",
    val started_at: String = "",
)
