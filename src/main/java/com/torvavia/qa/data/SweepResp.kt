/*
 * Serializable sweep summary with a check time, total and healthy counts, and per-app results.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class SweepResp(
    val checked_at: String = "",
    val total: Int = 0,
    val healthy: Int = 0,
    val results: List<SweepApp> = emptyList(),
)
