package com.torvavia.qa.data

/** Per-id outcome of a bulk-approve. */
data class TwBulkResult(
    val approved: List<Int>,
    val failed: List<Pair<Int, String>>,
    val approvedCount: Int,
    val failedCount: Int,
)
