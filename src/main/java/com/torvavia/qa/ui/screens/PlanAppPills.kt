/*
 * Draws one skip-kind pill per app bundle in the plan, or a single "All apps" pill when the list
 * is empty.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Plan
import com.torvavia.qa.ui.Pill

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PlanAppPills(
    plan: Plan,
    appNamesState: MutableState<Map<String, String>>,
) {
    if (plan.apps.isEmpty()) {
        Pill("All apps", kind = "skip")
    } else {
        // The label comes from the loaded name map first, then falls back to appName(bundle).
        plan.apps.forEach { bundle ->
            Pill(
                appNamesState.value[bundle] ?: appName(bundle),
                kind = "skip",
            )
        }
    }
}
