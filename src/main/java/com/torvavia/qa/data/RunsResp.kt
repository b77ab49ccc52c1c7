package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Runs response: { runs: [ RunSummary, ... ] } */
@Serializable
data class RunsResp(
    val runs: List<RunSummary> = emptyList(),
)
