/*
 * Holds one serializable run record with its identifiers, tester, environment, status, steps and
 * optional attached values.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding requires just id; any other missing field falls back to an
 * empty value, null or "in_progress".
 */
@Serializable
data class Run(
    val id: Int,
    val suite_id: String = "",
    val suite_name: String = "",
    val app: String = "",
    val tester: String = "",
    val environment: String = "",
    val build: String = "",
    val status: String = "in_progress",
    val admin_status: String = "",
    val admin_by: String = "",
    val notes: String = "",
    val steps: List<RunStep> = emptyList(),
    val tc: Tc? = null,
    val signed_off_tc: Tc? = null,
    val reaction: Reaction? = null
)
