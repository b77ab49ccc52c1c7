/*
 * Holds one issue report as an immutable serializable value; only id is required, so decoding
 * fills any missing key with its default.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Under the default Json configuration, fields still equal to their defaults are left out when
 * encoding.
 */
@Serializable
data class Issue(
    val id: Int,
    val app: String = "",
    val platform: String = "web",
    val severity: String = "medium",
    val area: String = "",
    val title: String = "",
    val steps: String = "",
    val expected: String = "",
    val actual: String = "",
    val status: String = "open",
    val reporter: String = "",
    val assignee: String = "",
    val triage: String = "",
    val resolution: String = "",
    val evidence: List<String> = emptyList(),
    val fix_approved: Int = 0,
    val fix_suggestion: String = "",
    val created_at: String = ""
)
