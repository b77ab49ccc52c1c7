package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Serializable payload describing a new issue. */
@Serializable
data class NewIssue(
    val app: String,
    val platform: String,
    val severity: String,
    val title: String,
    val area: String = "",
    val steps: String = "",
    val expected: String = "",
    val actual: String = "",
    val reporter: String = "",
    val evidence: List<String> = emptyList(),
)
