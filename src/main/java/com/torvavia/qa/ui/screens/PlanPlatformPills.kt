/*
 * Draws one accent pill per plan platform, labelled through platformLabel, or a single "All
 * surfaces" pill when none are set.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.torvavia.qa.data.Plan
import com.torvavia.qa.ui.Pill

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PlanPlatformPills(plan: Plan) {
    // An empty list still yields one pill, never zero.
    if (plan.platforms.isEmpty()) {
        Pill("All surfaces", kind = "accent")
    } else {
        plan.platforms.forEach { platform ->
            Pill(platformLabel(platform), kind = "accent")
        }
    }
}
