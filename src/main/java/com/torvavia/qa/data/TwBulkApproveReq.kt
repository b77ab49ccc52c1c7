/*
 * Serializable request listing review ids to approve together, plus an optional note.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Property names serialize exactly as written, keeping snake_case keys.
 */
@Serializable
data class TwBulkApproveReq(
    val review_ids: List<Int>,
    val note: String = "",
)
