/*
 * Request body for a session note, in which only kind must be supplied.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionNoteReq(
    val kind: String,
    val text: String = "",
    val evidence: List<String> = emptyList(),
)
