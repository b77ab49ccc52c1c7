/*
 * Unserialized result holding approved ids, reassigned id-string pairs and separately stored
 * counts.
 */
package com.torvavia.qa.data

data class TwVerifyResult(
    val approved: List<Int>,
    val reassigned: List<Pair<Int, String>>,
    val approvedCount: Int,
    val reassignedCount: Int,
)
