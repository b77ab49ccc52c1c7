/*
 * Holds the integer run_id decoded from a start-run response; with no default, decoding fails if
 * it's missing.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class StartRunResp(
    val run_id: Int
)
