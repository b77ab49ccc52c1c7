package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * `{ plan: Plan, cases: [Feature] }`. `plan` is required; `cases` defaults to an empty list.
 */
@Serializable
data class PlanCases(
    val plan: Plan,
    val cases: List<Feature> = emptyList(),
)
