/*
 * Deserializes a response holding one dashboard, defaulting to Dashboard() when absent.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class DashboardResp(val dashboard: Dashboard = Dashboard())
