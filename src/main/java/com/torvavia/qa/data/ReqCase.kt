package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class ReqCase(
    val feature_id: Int = 0,
    val id: Int = 0,
    val tc_no: String = "",
    val name: String = "",
    val app: String = "",
    val priority: String = "",
    /** The verdict may come as either `verdict` or `cur`; `verdict` wins when both are set. */
    val verdict: String? = null,
    val cur: String? = null,
) {
    /**
     * A feature_id of 0, its default when absent, falls back to id.
     */
    val caseId get() = if (feature_id != 0) feature_id else id
    val verdictToken get() = verdict ?: cur
}
