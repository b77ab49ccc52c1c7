/*
 * Holds one serializable traceability row; every field has a default, so keys absent from the
 * input decode to zero, empty or false.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Traceability: one requirement + its coverage + the cases that cover it. */
@Serializable
data class MatrixRow(
    val id: Int = 0,
    val requirement_id: Int = 0,
    val title: String = "",
    val app: String = "",
    val status: String = "",
    val coverage_pct: Double = 0.0,
    val gap: Boolean = false,
    val case_count: Int = 0,
    val buckets: Map<String, Int> = emptyMap(),
    val cases: List<ReqCase> = emptyList(),
) {
    /**
     * Uses requirement_id unless it is 0, then falls back to id; for example requirement_id 0 and
     * id 7 give 7.
     */
    val rid: Int get() = if (requirement_id != 0) requirement_id else id
}
