/*
 * Holds five serializable status tallies; any count missing from decoded input becomes zero.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class MeCounts(
    val completed: Int = 0,
    val approved: Int = 0,
    val awaiting_approval: Int = 0,
    val reopened: Int = 0,
    val rejected: Int = 0,
)
