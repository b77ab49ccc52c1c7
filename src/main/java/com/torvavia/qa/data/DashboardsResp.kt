/*
 * Deserializes a dashboard list that may arrive under either field.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class DashboardsResp(val dashboards: List<Dashboard> = emptyList(), val items: List<Dashboard> = emptyList()) {
    /**
     * Falls back to items only when dashboards is empty.
     */
    val list: List<Dashboard> get() = if (dashboards.isEmpty()) items else dashboards
}
