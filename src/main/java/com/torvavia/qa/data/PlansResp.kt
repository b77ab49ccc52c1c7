/*
 * Serializable response holding plans, a WhoAmI value and active and completed counts, each
 * defaulting when absent.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class PlansResp(
    val plans: List<Plan> = emptyList(),
    val me: WhoAmI = WhoAmI(),
    val active_count: Int = 0,
    val completed_count: Int = 0,
)
