/*
 * Holds one exploratory testing session as a serializable record, with each field defaulted so
 * that data missing fields still deserializes, plus a derived activity flag.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Exploratory testing session.
 */
@Serializable
data class ExpSession(
    val id: Int = 0,
    val app: String = "",
    val charter: String = "",
    val status: String = "active",
    val tester: String = "",
    val started_at: String = "",
    val started_at_human: String = "",
    val ended_at: String = "",
    val duration_human: String = "",
    val note_count: Int = 0,
    val notes: List<SessionNote> = emptyList()
) {
    /**
     * An empty status also counts as active; any status other than "active" or "in_progress" gives
     * false.
     */
    val active: Boolean get() = status == "active" || status == "in_progress" || status.isEmpty()
}
