/*
 * Serializable record of review_id, feature_id, tc_no and status; any field missing from input
 * takes its default.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class Tc(
    val review_id: Int = 0,
    val feature_id: Int = 0,
    val tc_no: String = "",
    val status: String = ""
)
