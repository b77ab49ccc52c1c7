/*
 * Holds one requirement record as a serializable value, pairing its descriptive text with case,
 * coverage and issue figures.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class Requirement(
    val id: Int = 0,
    val app: String = "",
    val title: String = "",
    val description: String = "",
    val status: String = "draft",
    val ext_ref: String = "",
    val source_url: String = "",
    val case_count: Int = 0,
    val coverage_pct: Double = 0.0,
    val open_issue_count: Int = 0,
    val gap: Boolean = false,
    val created_at: String = ""
)
