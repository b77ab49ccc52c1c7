package com.torvavia.qa.data

import kotlinx.serialization.Serializable

// List of baselines plus the master baseline, if any.
@Serializable data class BaselinesResp(
    val baselines: List<Baseline> = emptyList(),
    val master: Baseline? = null,
)
