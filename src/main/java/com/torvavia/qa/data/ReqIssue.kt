/*
 * Holds one serializable issue record; any field missing when decoded falls back to its default,
 * such as severity "medium" and status "open".
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class ReqIssue(
    val id: Int = 0,
    val title: String = "",
    val severity: String = "medium",
    val status: String = "open",
    val app: String = ""
)
